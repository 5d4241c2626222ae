/*
 * Stand-in for the portal server's web-services submission (host API, not part of this project): services of a
 * service description file (SDF) run for the user of a session (id) of the host's session manager. The services of
 * an SDF are the registry entries of its agent, //AGENT/..., AGENT being the SDF's file name less ".xml".
 */
package com.raldanor.server.webservices;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.User;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.utils.Utils;
import com.raldanor.host.Host;
import com.raldanor.server.RaldaNorSessionManager;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public final class EFServiceSubmit {

    private static final EFServiceSubmit INSTANCE = new EFServiceSubmit();

    private EFServiceSubmit() {
    }

    public static EFServiceSubmit getInstance() {
        return INSTANCE;
    }

    /** The services of the SDF that the session's user may run. */
    public Iterable<Service> getServices(String id, String sdf) throws UnauthorizedOperationException {
        String user = user(id);
        String prefix = "//" + agent(sdf) + "/";
        return host().services().stream().filter(s -> s.getUri().startsWith(prefix) && (s.getAcl() == null || host().isAdmin(user)))
                .map(EFServiceSubmit::of).collect(Collectors.toList());
    }

    /** The service of the SDF with that uri; problems are also added to messages. */
    public Service getService(String id, String sdf, String uri, StringBuilder messages) throws UnauthorizedOperationException, EFErrorException {
        for (Service s : getServices(id, sdf)) {
            if (s.getUri().equals(uri)) {
                return s;
            }
        }
        messages.append("No service ").append(uri).append(" in ").append(sdf);
        throw new EFErrorException("Service not found", messages.toString());
    }

    /** Runs a service of the SDF for the session's user: its ef:result. */
    public Element submit(String id, String sdf, String uri, Map<String, String> parameters) throws UnauthorizedOperationException {
        return host().execute(user(id), uri, parameters);
    }

    /** The user of the session id; a session of another user than the request's is refused. */
    private static String user(String id) throws UnauthorizedOperationException {
        User caller = ContextUtils.getContext().getUser();
        for (SessionDetails session : Utils.locate(RaldaNorSessionManager.class).getSessionList()) {
            if (session.getId().equals(id) && caller != null && caller.getUsername().equals(session.getUsername())) {
                return session.getUsername();
            }
        }
        throw new UnauthorizedOperationException("No session " + id + " of user " + caller);
    }

    private static String agent(String sdf) {
        return Paths.get(Utils.expand(sdf)).getFileName().toString().replaceFirst("\\.xml$", "");
    }

    private static Service of(ServiceDetails details) {
        return new Service(details.getUri(), details.getKind(), details.getAcl());
    }

    private static Host host() {
        return Utils.locate(Host.class);
    }
}
