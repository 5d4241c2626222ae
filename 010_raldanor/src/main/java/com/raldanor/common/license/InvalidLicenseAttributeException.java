/*
 * LicenseException for a licence attribute whose value cannot be parsed.
 */
package com.raldanor.common.license;

public class InvalidLicenseAttributeException extends LicenseException {

    public InvalidLicenseAttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
