/*
 * Builds Session values from the ef:session children of a session list, keeping the id and, when
 * present, the user.
 */
package com.raldanor.rest.monitor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A logged-in session of the portal (ef:session id user of the session list).
 */
public class Session {

	public final String id;
	public final String user;

	Session(Element session) {
		id = session.getAttribute("id");
		// A missing user attribute gives null, so an absent user is told apart from an empty one.
		user = session.hasAttribute("user") ? session.getAttribute("user") : null;
	}

	public static List<Session> asList(Element sessionList) {
		List<Session> sessions = new ArrayList<>();
		// Only direct children are scanned, by local name, and sessionList must not be null.
		for (Node n = sessionList.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "session".equals(n.getLocalName())) {
				sessions.add(new Session((Element) n));
			}
		}
		return sessions;
	}
}
