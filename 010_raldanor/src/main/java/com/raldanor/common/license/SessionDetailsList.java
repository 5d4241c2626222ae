/*
 * Wraps a copy of the host's sessions, iterated in the given order, and renders them as an
 * ef:session-list element.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.xml.DocParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The host's sessions, as a list and as ef:session-list &gt; ef:session(id, user).
 */
public class SessionDetailsList implements Iterable<SessionDetails> {

    private final List<SessionDetails> sessions;

    public SessionDetailsList(List<SessionDetails> sessions) {
        // Copied, so later changes to the caller's list do not show here; a null list throws
        // NullPointerException.
        this.sessions = new ArrayList<>(sessions);
    }

    @Override
    public Iterator<SessionDetails> iterator() {
        return sessions.iterator();
    }

    public Element toNode() {
        // Each call builds a new document. The returned element is that document's root and
        // belongs to it, so adding it to another document needs importNode or adoptNode first.
        Document document = new DocParser().newDocument();
        Element list = document.createElementNS(LicenseUtil.EF_NS, "ef:session-list");
        document.appendChild(list);
        for (SessionDetails session : sessions) {
            Element element = document.createElementNS(LicenseUtil.EF_NS, "ef:session");
            element.setAttribute("id", session.getId());
            // The user attribute is left off when the username is null.
            if (session.getUsername() != null) {
                element.setAttribute("user", session.getUsername());
            }
            list.appendChild(element);
        }
        return list;
    }
}
