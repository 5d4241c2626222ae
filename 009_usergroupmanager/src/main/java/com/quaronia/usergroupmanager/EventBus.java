/*
 * Contract for publishing user-group events to listeners and stopping delivery.
 */
package com.quaronia.usergroupmanager;

public interface EventBus {

    boolean pushEvent(UserGroupEvent event);

    void removeListener(UserGroupEventListener listener);

    void addListener(UserGroupEventListener listener);

    void shutdown();
}
