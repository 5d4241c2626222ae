package com.raldanor.common.license;

/**
 * A session holding licence tokens: its id and the user it belongs to (null for the system session).
 */
public class SessionDetails {

    private final String id;
    private final String username;

    public SessionDetails(String id, String username) {
        this.id = id;
        this.username = username;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
