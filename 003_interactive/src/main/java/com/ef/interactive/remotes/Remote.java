package com.ef.interactive.remotes;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.security.SecureRandom;
import java.util.Map;

/**
 * The remote display of a session, named by its INTERACTIVE_SESSION_REMOTE (e.g. vnc, dcv2sm). Only a password
 * remote (vnc) has credentials to renew: a new password, sent to the session's update.credentials service as
 * INTERACTIVE_SESSION_PASSWORD and kept in the session metadata of that name.
 */
public class Remote {

    private static final String PASSWORD = "INTERACTIVE_SESSION_PASSWORD";
    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private String password;

    private Remote(final String id) {
        this.id = id;
    }

    public static Remote getRemote(final SpoolerDetails session, final ScriptletEnvironment raldanor) {
        final String id = session.getMetadata("INTERACTIVE_SESSION_REMOTE");
        return new Remote(EfUtils.isVoid(id) ? "none" : id);
    }

    public String getId() {
        return id;
    }

    public boolean supportsUpdateCredentials() {
        return "vnc".equals(id);
    }

    /** Makes a new password (VNC keeps 8 characters). */
    public boolean updateCredentials(final SpoolerDetails session) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        password = sb.toString();
        return true;
    }

    public void addCredentialsParamsTo(final Map<String, String> params) {
        params.put(PASSWORD, password);
    }

    public void addCredentialsMetadataTo(final SpoolerDetails session) {
        session.setMetadata(PASSWORD, password);
    }

    @Override
    public String toString() {
        return "remote (" + id + ")";
    }
}
