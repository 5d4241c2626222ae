package com.quaronia.usergroupmanager;

import com.quaronia.usergroupmanager.db.DBManager;
import com.quaronia.usergroupmanager.db.DBManagerFactory;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.db.exceptions.DBException;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.Collection;
import java.util.List;

/**
 * Facade over a lazily created DBManager; every DBException becomes a UGMException. Instances come
 * from UserGroupManagerFactory, one per namespace, URL, username and password.
 */
public class UserGroupManager {

    private final String namespace;

    private final String dbUrl;
    private final String username;
    private final String password;
    private final String driver;
    private final EventBus eventBus;
    /**
     * Volatile so the double-checked creation in getDBManager publishes a fully built manager to
     * other threads.
     */
    private volatile DBManager dbManager = null;

    /**
     * Nothing touches the database here; the connection and schema are set up on the first data
     * call.
     */
    UserGroupManager(String namespace, String dbUrl, String username, String password, String driver, EventBus eventBus ) {
        this.namespace = namespace;
        this.dbUrl = dbUrl;
        this.username = username;
        this.password = password;
        this.driver = driver;
        this.eventBus = eventBus;
    }

    /**
     * Import a new user. If the user already exists, update the user real name if it is not null
     * and add the user to the groups in groupNameList that are not already assigned.
     *
     * @param userName      User name (to be used as key)
     * @param realName      User real name
     * @param groupNameList List of group names
     * @param groupOverwrite Flag indicating to overwrite user group memberships
     * @throws UGMException If an error occurs
     */
    public void loginUser(String userName, String realName, List<String> groupNameList, boolean groupOverwrite) throws UGMException {
        try {
            // The first call of any method here creates the DB manager and can fail with
            // UGMInitializationException rather than UGMException.
            getDBManager().loginUser(userName, realName, groupNameList, groupOverwrite);
        } catch (DBException e) {
            // Only the message is carried over; the DBException is not attached as cause. Every
            // method below does the same.
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Whether a user counts as granted is decided entirely by the DB manager.
     */
    public boolean isUserGranted(String userName) throws UGMException {
        try {
            return getDBManager().isUserGranted(userName);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Add a new user. If the user exists already, an error is thrown
     *
     * @param user The user to be added to the system
     * @throws UGMException If an error occurs
     */
    public void addUser(User user) throws UGMException {
        try {
            getDBManager().addUser(user);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Add a list of new users. If a user exists already, an error is thrown
     *
     * @param users List of User to be added to the system
     * @throws UGMException If an error occurs
     */
    public void addUsers(List<User> users) throws UGMException {
        try {
            getDBManager().addUsers(users);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Add a list of users to a list of groups
     *
     * @param userNames  List of names
     * @param groupNames List of groups
     * @throws UGMException If an error occurs
     */
    public void addUsersToGroups(List<String> userNames, List<String> groupNames) throws UGMException {
        try {
            getDBManager().addUsersToGroups(userNames, groupNames);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load the group from persistence (without the users it includes)
     *
     * @param groupName The name of the group
     * @return The group, if existing, null otherwise
     * @throws UGMException If an error occurs
     */
    public Group getGroup(String groupName) throws UGMException {
        try {
            return getDBManager().getGroup(groupName);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load the groups from persistence (without the users they include). If a group name does not exists, no group will be loaded for that name.
     *
     * @param groupNames The names of the groups
     * @return The groups, that match the criteria.
     * @throws UGMException If an error occurs
     */
    public List<Group> getGroups(Collection<String> groupNames) throws UGMException {
        try {
            return getDBManager().getGroups(groupNames);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load the user from persistence (without the groups it is member of)
     *
     * @param userName The user name
     * @return The user, if existing, null otherwise
     * @throws UGMException If an error occurs
     */
    public User getUser(String userName) throws UGMException {
        try {
            return getDBManager().getUser(userName);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load all the groups from the persistence layer (without the users they includes)
     *
     * @return The group, if groups in the system, and empty list otherwise
     * @throws UGMException If an error occurs
     */
    public List<Group> listGroups() throws UGMException {
        try {
            return getDBManager().listGroups();
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Find common groups between users
     *
     * @param userNameList List of users
     * @return List of groups all users have in common. If none is found, return an empty list.
     * @throws UGMException If an error occurs
     */
    public List<Group> listCommonGroups(List<String> userNameList) throws UGMException {
        try {
            return getDBManager().listCommonGroups(userNameList);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load all the users from the persistence layer (without the groups each user is member of)
     *
     * @return The users, if users in the system, and empty list otherwise
     * @throws UGMException If an error occurs
     */
    public List<User> listUsers() throws UGMException {
        try {
            return getDBManager().listUsers();
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Load the users form the persistence (without the groups each user is member of). If a user name does not exists, no user will be loaded for that name.
     *
     * @param userNameList The user names
     * @return The user, if exist, empty list otherwise (or if no user names are given)
     * @throws UGMException If an error occurs
     */
    public List<User> listUsers(List<String> userNameList) throws UGMException {
        try {
            return getDBManager().listUsers(userNameList);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Edit the real name of an existing user and add the user to the groups in groupNameList that do not have the user as member.
     * By setting the parameter newRealName to an empty string, the user real name in persistence will also be set as an empty string.
     * <p>If the user does not exists, no error will be thrown</p>
     * <p>When adding the user to the groups in groupNameList, if the group does not exist, no error will be thrown</p>
     *
     * @param userName The user name
     * @param newRealName The new real name
     * @param groupNames The groups the user belongs to after the edit
     * @throws UGMException If an error occurs
     */
    public void editUser(String userName, String newRealName, List<String> groupNames) throws UGMException {
        try {
            getDBManager().editUser(userName, newRealName, groupNames);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Remove a list of users from the persistence
     *
     * @param userNameList List of user names to be removed from persistence
     * @throws UGMException If an error occurs
     */
    public void removeUsers(List<String> userNameList) throws UGMException {
        try {
            getDBManager().removeUsers(userNameList);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Remove a user from a list of groups
     *
     * @param userName   Name of the user
     * @param groupNames List of group names
     * @throws UGMException If an error occurs
     */
    public void removeUserFromGroups(String userName, List<String> groupNames) throws UGMException {
        try {
            getDBManager().removeUserFromGroups(userName, groupNames);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * Remove a list of users from a list of groups
     *
     * @param userNames  List of user names
     * @param groupNames List of group names
     * @throws UGMException If an error occurs
     */
    public void removeUsersFromGroups(List<String> userNames, List<String> groupNames) throws UGMException {
        try {
            getDBManager().removeUsersFromGroups(userNames, groupNames);
        } catch (DBException e) {
            throw new UGMException(e.getMessage());
        }
    }

    /**
     * The unsynchronized read covers the common case; the second check inside the lock stops two
     * threads from both building a manager.
     */
    private DBManager getDBManager() {
        if (dbManager == null) {
            synchronized (this) {
                if (dbManager == null) {
                    try {
                        // Creation also attaches this manager's event bus and runs the schema
                        // step, as done in DBManagerFactory.
                        dbManager = DBManagerFactory.createDBManager(namespace, dbUrl, username, password, driver, eventBus);
                    }  catch (Exception e) {
                        // The original exception is not attached. dbManager stays null, so the
                        // next call tries to create the manager again.
                        throw new UGMInitializationException("Unable to initialize UGM persistence manager");
                    }
                }
            }
        }
        return dbManager;
    }

    /**
     * Listeners go on the namespace's shared bus, so they also receive events pushed by other
     * managers with the same namespace.
     */
    public void addEventListener(UserGroupEventListener listener) {
        eventBus.addListener(listener);
    }

    public void removeEventListener(UserGroupEventListener listener) {
        eventBus.removeListener(listener);
    }
}
