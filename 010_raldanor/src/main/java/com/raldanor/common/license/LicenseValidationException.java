/*
 * Licence error for a licence or signature that fails validation; LicenseUtil also wraps other
 * licence errors in it.
 */
package com.raldanor.common.license;

public class LicenseValidationException extends LicenseException {

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
