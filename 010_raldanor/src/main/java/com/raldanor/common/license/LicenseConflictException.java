/*
 * LicenseException thrown by LicenseTable when a licence id is already loaded.
 */
package com.raldanor.common.license;

public class LicenseConflictException extends LicenseException {

    public LicenseConflictException(String message) {
        super(message);
    }
}
