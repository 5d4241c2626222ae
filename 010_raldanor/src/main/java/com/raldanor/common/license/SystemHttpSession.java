/*
 * An in-memory HttpSession that no container manages. It has the fixed id "SYSTEM", keeps
 * attributes in a concurrent map, and has no servlet context or session context. Creation and
 * last-access times are the same instant, set when the object is built, and isNew is always false.
 * The legacy value methods forward to the attribute methods, and invalidate only clears
 * attributes, so the object stays usable afterwards.
 */
package com.raldanor.common.license;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The licence checker's own session, which holds the tokens the server keeps for itself.
 */
public class SystemHttpSession implements HttpSession {

    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    /**
     * In the servlet API, -1 means the session never times out. The value is only stored; nothing
     * here acts on it.
     */
    private int maxInactiveInterval = -1;

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String getId() {
        // The id is constant, so every instance shares one key in tables keyed by session id, such
        // as TokenAllocationTable.
        return "SYSTEM";
    }

    @Override
    public long getLastAccessedTime() {
        // Never updated, since nothing here records access.
        return creationTime;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String[] getValueNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // ConcurrentHashMap rejects null values, so a null value is treated as removal, which is
        // what the servlet API asks of setAttribute.
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    @Override
    public void invalidate() {
        // Unlike a container session, later calls keep working after this.
        attributes.clear();
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
