package com.raldanor.common.license;

/**
 * Base of every licence refusal; the host turns any of them into a denied request.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
