/*
 * Callback the event bus calls for each delivered user-group event.
 */
package com.quaronia.usergroupmanager;

public interface UserGroupEventListener {

    void handleEvent(UserGroupEvent event);

}
