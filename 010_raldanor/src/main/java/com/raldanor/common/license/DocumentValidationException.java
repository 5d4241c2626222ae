/*
 * A LicenseException subclass with a message-only constructor and a message-with-cause
 * constructor, both passed straight to the superclass.
 */
package com.raldanor.common.license;

public class DocumentValidationException extends LicenseException {

    public DocumentValidationException(String message) {
        super(message);
    }

    public DocumentValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
