package com.raldanor.common.license;

/**
 * The licences the RLM licence server offers.
 */
public class RlmLicenseTable extends LicenseTable {
}
