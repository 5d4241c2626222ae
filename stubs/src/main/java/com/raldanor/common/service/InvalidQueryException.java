/*
 * Stand-in for the portal server's exception (host API, not part of this project): a spooler query is not valid.
 */
package com.raldanor.common.service;

public class InvalidQueryException extends Exception {

    public InvalidQueryException(String message) {
        super(message);
    }
}
