/*
 * Stand-in for the portal's "share session" action (not part of this project), registered as
 * //com.raldanor.interactive/share.session: the owner of an interactive session (sessionUri) names its collaborators
 * and viewers (comma separated user names); both guest groups of the session are replaced and, for a delegate
 * session, the delegate's //interactive.DELEGATE/set.group.guests runs on it and its answer is returned.
 */
package com.raldanor.host;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class ShareSession {

    private final ScriptletEnvironment env;

    public ShareSession(ScriptletEnvironment env) {
        this.env = env;
    }

    public Node run() throws EFErrorException {
        String uri = env.getEnvironment().getProperty("sessionUri");
        SessionWrapper session = SessionFactory.load(env, uri);
        SpoolerDetails spooler = env.getSpooler(uri);
        if (session == null) {
            throw new EFErrorException("Share session", "No interactive session " + uri);
        }
        if (!spooler.checkWriteAuthorization()) {
            throw new EFErrorException("Share session", "Only the owner may share session " + uri);
        }
        session.setGroupGuests(users("collaborators"), users("viewers"));
        String delegate = spooler.getMetadata("INTERACTIVE_SESSION_DELEGATE");
        if (EfUtils.isVoid(delegate)) {
            return new EFSuccess("Session " + uri + " shared").toElement();
        }
        return env.execute("//interactive." + delegate + "/set.group.guests", Map.of("EF_EXPORT_SPOOLER_METADATA", uri));
    }

    private HashMap<String, String> users(String parameter) {
        HashMap<String, String> users = new HashMap<>();
        for (String user : env.getEnvironment().getProperty(parameter, "").split("[,\\s]+")) {
            if (!user.isEmpty()) {
                users.put(user, user);
            }
        }
        return users;
    }
}
