/*
 * LicenseException whose message gets the licence id appended; the setters store an actual value
 * and an expected value beside it without changing the message.
 */
package com.raldanor.common.license;

public class InvalidLicenseVersionException extends LicenseException {

    private String actual;
    private String expected;

    public InvalidLicenseVersionException(String message, License license) {
        super(message + " - License (" + license.id() + ")");
    }

    public void setActual(String actual) {
        this.actual = actual;
    }

    public void setExpected(String expected) {
        this.expected = expected;
    }
}
