package com.quaronia.usergroupmanager;

import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory to create a UserGroupManager manger.
 * <p>
 * The UserGroupManagerFactory creates a UserGroupManager using namespace, dbUrl, username and password.
 * </p>
 * <p>
 * Supported Database servers:
 * <ul>
 * <li>Apache Derby</li>
 * <li>MySQL</li>
 * <li>Oracle</li>
 * </ul>
 * </p>
 * <p>
 * A custom database server can be used when a JDBC driver is specified.
 * </p>
 */
public final class UserGroupManagerFactory {

    /**
     * Per-namespace event queue capacity; with 1000 events pending, the next one is dropped.
     */
    private static final int DEFAULT_EVENT_QUEUE_SIZE = 1000;
    /**
     * Keyed by "namespace;dbUrl;username;password"; the driver is not part of the key, so calls
     * differing only in driver return the first manager created.
     */
    private static Map<String, UserGroupManager> userGroupManagerMap = new ConcurrentHashMap<String, UserGroupManager>();
    /**
     * One bus per namespace, shared by all managers of that namespace whatever their URL or
     * credentials.
     */
    private static Map<String, EventBus> eventBusMap = new ConcurrentHashMap<String, EventBus>();

    private UserGroupManagerFactory() {
    }

    /**
     * Create the UserGroupManager object.
     *
     * @param namespace Namespace, shall be specified when more than one application is using the same database
     * @param dbUrl     Persistence layer URL identifier
     * @param username  Database username
     * @param password  Database password
     * @return Return the UserGroupManager singleton
     * @throws UGMInitializationException If the namespace is blank
     */
    public static UserGroupManager createUserGroupManager(String namespace, String dbUrl, String username, String password) {
        return createUserGroupManager(namespace, dbUrl, username, password, null);
    }

    /**
     * Create the UserGroupManager object.
     *
     * @param namespace Namespace, shall be specified when more than one application is using the same database
     * @param dbUrl     Persistence layer URL identifier
     * @param username  Database username
     * @param password  Database password
     * @param driver    JDBC Driver
     * @return Return the UserGroupManager singleton
     * @throws UGMInitializationException If the namespace is blank
     */
    public static UserGroupManager createUserGroupManager(String namespace, String dbUrl, String username, String password, String driver) {

        // Blank means null, empty or whitespace only, e.g. "  ".
        if (StringUtils.isBlank(namespace)) {
            throw new UGMInitializationException("Unable to initialize UGM persistence manager, namespace cannot be empty");
        }

        String userGroupManagerKey = new StringBuilder(namespace).append(";").append(dbUrl).append(";").append(username).append
                (";").append(password).toString();

        UserGroupManager userGroupManager = userGroupManagerMap.get(userGroupManagerKey);
        if (userGroupManager == null) {
            // The second lookup inside the lock keeps two threads from creating two managers for
            // one key.
            synchronized (userGroupManagerMap) {
                userGroupManager = userGroupManagerMap.get(userGroupManagerKey);
                if (userGroupManager == null) {
                    userGroupManager = new UserGroupManager(namespace, dbUrl, username, password, driver, getEventBus(namespace));
                    userGroupManagerMap.put(userGroupManagerKey, userGroupManager);
                }
            }
        }
        return userGroupManager;
    }

    static EventBus getEventBus(String namespace) {
        EventBus eb = eventBusMap.get(namespace);
        if (eb == null) {
            synchronized (eventBusMap) {
                eb = eventBusMap.get(namespace);
                if (eb == null) {
                    eb = new SingleThreadEventBus(DEFAULT_EVENT_QUEUE_SIZE);
                    eventBusMap.put(namespace, eb);
                }
            }
        }
        return eb;
    }

    /**
     * Stops every dispatcher thread and forgets all managers; later create calls build fresh ones
     * with new buses. Managers already handed out keep their stopped bus.
     */
    public static void disposeAll() {
        synchronized (userGroupManagerMap) {
            synchronized (eventBusMap) {
                for (EventBus eventBus : eventBusMap.values()) {
                    eventBus.shutdown();
                }
                eventBusMap.clear();
                userGroupManagerMap.clear();
            }
        }
    }
}
