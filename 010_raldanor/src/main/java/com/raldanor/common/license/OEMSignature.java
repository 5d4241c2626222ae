package com.raldanor.common.license;

/**
 * The ef:signature of a signed document: the OEM licence it needs (component@vendor) and the signature value.
 */
public final class OEMSignature {

    final String component;
    final String vendor;
    final String value;

    OEMSignature(String component, String vendor, String value) {
        this.component = component;
        this.vendor = vendor;
        this.value = value;
    }
}
