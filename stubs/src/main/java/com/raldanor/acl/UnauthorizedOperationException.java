/*
 * Stand-in for the portal server's ACL exception (host API, not part of this project).
 */
package com.raldanor.acl;

public class UnauthorizedOperationException extends Exception {

    public UnauthorizedOperationException(String message) {
        super(message);
    }
}
