/*
 * Stand-in for the portal server's exception (host API, not part of this project): a setting is not configured.
 */
package com.raldanor.common.utils;

public class MissingConfigurationException extends Exception {

    public MissingConfigurationException(String message) {
        super(message);
    }
}
