/*
 * Stand-in for the portal server's session manager (host API, not part of this project): the host's logged-in
 * users (their session files under EF_SESSION_DIR). The stand-in keeps one session per user, whose id is the user.
 */
package com.raldanor.server;

import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.host.Host;

import java.util.stream.Collectors;

public class RaldaNorSessionManager {

    private final Host host;

    public RaldaNorSessionManager(Host host) {
        this.host = host;
    }

    public SessionDetailsList getSessionList() {
        return new SessionDetailsList(host.loggedUsers().stream().map(u -> new SessionDetails(u, u)).collect(Collectors.toList()));
    }

    /** Logs the session's user out. */
    public void invalidate(String id) {
        host.logout(id);
    }
}
