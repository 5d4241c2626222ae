/*
 * Stand-in for the portal server's user of a request (host API, not part of this project).
 */
package com.raldanor.common.context;

public class User {

    private final String username;

    public User(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return username;
    }
}
