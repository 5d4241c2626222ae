/*
 * Stand-in for the portal server's ACL checks (host API, not part of this project): the host's admin users
 * (setting EF_ADMIN_USERS) pass every ACL, as in ScriptletEnvironment.checkAuthorization.
 */
package com.raldanor.acl;

import com.raldanor.common.context.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.host.Host;

public final class AuthorizationChecks {

    private AuthorizationChecks() {
    }

    public static void checkAdminAuthorization(User user, String mode) throws UnauthorizedOperationException {
        if (user == null || !Utils.locate(Host.class).isAdmin(user.getUsername())) {
            throw new UnauthorizedOperationException("User " + user + " has no admin " + mode + " authorization");
        }
    }

    public static boolean checkAuthorization(String user, String resource, String mode) {
        return Utils.locate(Host.class).isAdmin(user);
    }
}
