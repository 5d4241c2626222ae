/*
 * Message-only LicenseException, thrown by License when a required attribute is missing.
 */
package com.raldanor.common.license;

public class InvalidLicenseException extends LicenseException {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
