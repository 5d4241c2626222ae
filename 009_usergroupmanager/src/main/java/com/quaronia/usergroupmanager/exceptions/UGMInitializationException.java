/*
 * Unchecked exception signalling failed initialization, so methods that throw it need not declare
 * it.
 */
package com.quaronia.usergroupmanager.exceptions;

public class UGMInitializationException extends RuntimeException {
    public UGMInitializationException() {
    }

    public UGMInitializationException(String message) {
        super(message);
    }

    /**
     * Builds a fixed message from the parameter name and its value, e.g. ("port", "x") gives
     * "Invalid configuration parameter (port) with value (x)".
     */
    public UGMInitializationException(String parameter, String value) {
        super("Invalid configuration parameter (" + parameter + ") with value (" + value + ")");
    }
}
