/*
 * Stand-in for the interactive plug-in's session services (its service description file is not part of this
 * project), registered as //com.raldanor.interactive/{list.sessions,list.all.sessions,session.info,close.session,
 * connect.session}. The sessions are the "session" spoolers of 003 (SessionFactory, SessionWrapper); the lists
 * first update the sessions (update.sessions / update.all.sessions) and take the filters status and cluster; a
 * session (parameter sessionUri) must be the caller's.
 */
package com.raldanor.host;

import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InteractiveServices {

    private final ScriptletEnvironment env;

    public InteractiveServices(ScriptletEnvironment env) {
        this.env = env;
    }

    private String prop(String name) {
        return env.getEnvironment().getProperty(name);
    }

    public Element list() throws EFErrorException {
        update("//com.raldanor.interactive/update.sessions");
        return list(env.querySpoolers(filter()));
    }

    public Element listAll() throws EFErrorException {
        update("//com.raldanor.interactive/update.all.sessions");
        return list(env.queryAllSpoolers(filter()));
    }

    private void update(String uri) throws EFErrorException {
        Node result = env.execute(uri, Map.of());
        Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        if (error != null) {
            throw new EFErrorException("Session update failed", error.getTextContent().trim());
        }
    }

    private Predicate<SpoolerDetails> filter() {
        String status = prop("status"), cluster = prop("cluster");
        return s -> "session".equals(s.getType())
                && (Utils.isVoid(status) || status.equals(s.getMetadata("INTERACTIVE_SESSION_STATUS")))
                && (Utils.isVoid(cluster) || cluster.equals(s.getMetadata("INTERACTIVE_SESSION_CLUSTER")));
    }

    private static Element list(List<SpoolerDetails> sessions) {
        Document doc = new DocParser().newDocument();
        Element list = doc.createElementNS(Host.NS, "ef:list-spoolers");
        doc.appendChild(list);
        sessions.forEach(s -> list.appendChild(s.toNode(doc)));
        return list;
    }

    private SessionWrapper session() throws EFErrorException {
        SessionWrapper session = SessionFactory.load(env, prop("sessionUri"));
        if (session == null || !prop("EF_USER").equals(session.getOwner())) {
            throw new EFErrorException("Session error", "No session " + prop("sessionUri") + " of user " + prop("EF_USER"));
        }
        return session;
    }

    public Element info() throws EFErrorException {
        return session().toNode();
    }

    public Element close() throws Exception {
        SessionWrapper session = session();
        session.setClosing();
        session.close();
        return session.toNode();
    }

    /** The session's connection file (type DCV, the only one). */
    public String connect() throws EFErrorException {
        if (!"DCV".equals(prop("type"))) {
            throw new EFErrorException("Connection error", "Unknown connection type " + prop("type"));
        }
        String file = session().getConnectFile();
        if (Utils.isVoid(file)) {
            throw new EFErrorException("Connection error", "No connection file for session " + prop("sessionUri"));
        }
        return file;
    }
}
