/*
 * Licence error for a licence id that cannot be found; the two-string form appends the id, giving
 * "message [id]".
 */
package com.raldanor.common.license;

public class NoSuchLicenseException extends LicenseException {

    public NoSuchLicenseException(String message) {
        super(message);
    }

    public NoSuchLicenseException(String message, String licenseId) {
        super(message + " [" + licenseId + "]");
    }

    public NoSuchLicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
