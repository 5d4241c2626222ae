/*
 * Licence error raised when the licensing system itself cannot be reached or used.
 */
package com.raldanor.common.license;

public class SystemValidationException extends LicenseException {

    public SystemValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
