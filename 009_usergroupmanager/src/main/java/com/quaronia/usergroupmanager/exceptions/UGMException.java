/*
 * Checked exception that callers must catch or declare, optionally carrying a message and an
 * underlying cause.
 */
package com.quaronia.usergroupmanager.exceptions;

public class UGMException extends Exception {
    public UGMException() {
    }

    public UGMException(String message) {
        super(message);
    }

    public UGMException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
