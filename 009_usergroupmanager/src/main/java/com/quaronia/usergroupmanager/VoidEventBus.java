/*
 * No-op event bus: it refuses events and never stores or calls listeners.
 */
package com.quaronia.usergroupmanager;

/**
 *  Event bus implementation without any functionality.
 */
public class VoidEventBus implements EventBus {

    @Override
    public boolean pushEvent(UserGroupEvent event) {
        // false tells the caller the event was not accepted.
        return false;
    }

    @Override
    public void removeListener(UserGroupEventListener listener) {
    }

    @Override
    public void addListener(UserGroupEventListener listener) {
    }

    @Override
    public void shutdown() {
    }
}
