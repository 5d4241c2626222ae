/*
 * Serializable record of a change in a namespace, holding its type and the set of affected group
 * names. Instances come from createUpdatedGroupsEvent or the copy constructor. Both copy the names
 * into a fresh HashSet, so later changes to the caller's collection do not reach the event, and
 * getGroups hands out only a read-only view.
 */
package com.quaronia.usergroupmanager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserGroupEvent implements Serializable {

    public enum Type {
        GROUPS_UPDATED
    }

    private static final long serialVersionUID = 1L;

    private final Type type;
    private final Set<String> groups;
    private final String namespace;

    private UserGroupEvent(Type type, String namespace) {
        this(type, namespace, null);
    }

    private UserGroupEvent(Type type, String namespace, Collection<String> groupNames) {
        this.type = type;
        this.namespace = namespace;
        // The set collapses duplicate names and does not keep their order.
        groups = new HashSet<String>();
        addGroups(groupNames);
    }

    /**
     * Copy constructor
     */
    UserGroupEvent(UserGroupEvent event) {
        this.type = event.type;
        this.namespace = event.namespace;
        groups = new HashSet<String>();
        addGroups(event.groups);
    }

    void addGroups(Collection<String> groupNames) {
        // A null collection counts as no groups, so the event gets an empty set rather than an
        // exception.
        if(groupNames != null) {
            groups.addAll(groupNames);
        }
    }

    public Collection<String> getGroups() {
        // The view is backed by the live set, so names added later through addGroups show through.
        return Collections.unmodifiableSet(groups);
    }

    public Type getType() {
        return type;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return String.format("%s: namespace (%s), type(%s), groups(%s)", getClass().getSimpleName(), namespace, type,
                groups);
    }

    public static UserGroupEvent createUpdatedGroupsEvent(String namespace, Collection<String> groupNames) {
        return new UserGroupEvent(Type.GROUPS_UPDATED, namespace, groupNames);
    }

}
