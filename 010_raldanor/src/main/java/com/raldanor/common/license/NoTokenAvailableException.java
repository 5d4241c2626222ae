/*
 * Licence error raised when no token can be had; the License form builds its message from the
 * licence's id.
 */
package com.raldanor.common.license;

public class NoTokenAvailableException extends LicenseException {

    public NoTokenAvailableException(License license) {
        super("No tokens are available for license (" + license.id() + ")");
    }

    public NoTokenAvailableException(String message) {
        super(message);
    }

    public NoTokenAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
