/*
 * Keeps the users and group memberships of one namespace through a MyBatis mapper whose interface
 * a subclass picks. Each public operation is a Work lambda handed to run. run opens one
 * SqlSession, passes the mapper and a set for changed group names, commits, and then pushes one
 * event if that set is not empty. Only addMembership and removeMembership write membership rows,
 * and they check first, so the set names only groups whose rows really changed. setEventBus must
 * be called before any operation that changes a membership.
 */
package com.quaronia.usergroupmanager.db;

import com.quaronia.usergroupmanager.EventBus;
import com.quaronia.usergroupmanager.UserGroupEvent;
import com.quaronia.usergroupmanager.db.exceptions.DBException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Users and group memberships of one namespace, kept through the DB-specific MyBatis mapper. Groups
 * have no table: a group is the set of its memberships. Every membership change pushes one
 * GROUPS_UPDATED event naming the changed groups.
 */
public abstract class DBManager {

	/** Must match the table names in the mapper XMLs. */
	private static final String USER_TABLE = "UGM_USER";
	private static final String MEMBERSHIP_TABLE = "UGM_MEMBERSHIP";

	private final String namespace;
	private final SqlSessionFactory sessionFactory;
	private final DBDatasource dbDatasource;
	/**
	 * Not final: it is set after construction through setEventBus, and run reads it only when some
	 * group changed.
	 */
	private EventBus eventBus;

	protected DBManager(String namespace, SqlSessionFactory sessionFactory, DBDatasource dbDatasource) {
		this.namespace = namespace;
		this.sessionFactory = sessionFactory;
		this.dbDatasource = dbDatasource;
	}

	protected abstract Class<? extends DBMapper> getMapperClass();

	protected XLogger getLog() {
		return XLoggerFactory.getXLogger(getClass());
	}

	void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/**
	 * Connects with the configured URL, or else with the datasource's create URL, and creates the
	 * tables that are missing from the connection's schema.
	 */
	void tryInitDBSchema() throws SQLException {
		Connection connection;
		try {
			connection = DriverManager.getConnection(dbDatasource.getConnectionUrl(), dbDatasource.getUsername(), dbDatasource.getPassword());
		} catch (SQLException e) {
			getLog().warn("Connection to (" + dbDatasource.getConnectionUrl() + ") failed, creating the database: " + e.getMessage());
			// If the configured URL fails, the create URL is tried once; a failure there
			// propagates as SQLException.
			connection = DriverManager.getConnection(dbDatasource.getCreateDatabaseUrl(), dbDatasource.getUsername(), dbDatasource.getPassword());
		}
		try (Connection c = connection; SqlSession session = sessionFactory.openSession(c)) {
			DBMapper mapper = session.getMapper(getMapperClass());
			// Each table is checked on its own, so a schema that holds only one of them gets just
			// the missing one.
			if (!hasTable(c, USER_TABLE)) {
				getLog().info("Creating table " + USER_TABLE);
				mapper.createUserTable();
			}
			if (!hasTable(c, MEMBERSHIP_TABLE)) {
				getLog().info("Creating table " + MEMBERSHIP_TABLE);
				mapper.createMembershipTable();
			}
			session.commit();
		}
	}

	private static boolean hasTable(Connection c, String table) throws SQLException {
		// Lists the tables of the connection's current catalog and schema; matching ignores case
		// because databases may store unquoted names in upper or lower case.
		try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), null, new String[] {"TABLE"})) {
			while (rs.next()) {
				if (table.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For an unknown user, inserts the user with the given groups. For a known user, it sets a new
	 * real name only when one is passed, drops unlisted groups only when groupOverwrite is set,
	 * and then adds listed groups not yet held. Example: a user in dev and ops logging in with ops
	 * and qa, with overwrite set, loses dev and gains qa, so the event names both. The last login
	 * time is updated in both branches.
	 */
	public void loginUser(String userName, String realName, List<String> groupNameList, boolean groupOverwrite) throws DBException {
		run((m, changed) -> {
			Set<String> groups = groupNames(groupNameList);
			if (!m.isUser(userName, namespace)) {
				// A null real name is stored as an empty string for a new user.
				insertUser(m, new User(userName, realName == null ? "" : realName, new ArrayList<>(groups)), changed);
			} else {
				if (realName != null) {
					m.modifyUser(userName, realName, namespace);
				}
				if (groupOverwrite) {
					for (String group : m.loadGroupNames(userName, namespace)) {
						if (!groups.contains(group)) {
							removeMembership(m, userName, group, changed);
						}
					}
				}
				for (String group : groups) {
					addMembership(m, userName, group, changed);
				}
			}
			m.updateLastLoginTime(userName, namespace);
			return null;
		});
	}

	public boolean isUserGranted(String userName) throws DBException {
		// True only when the user's row exists in this namespace; nothing is added to the changed
		// set, so no event is pushed.
		return run((m, changed) -> m.isUser(userName, namespace));
	}

	public void addUser(User user) throws DBException {
		addUsers(List.of(user));
	}

	/** All or none: an existing user fails the whole list. */
	public void addUsers(List<User> users) throws DBException {
		// A DBException thrown here leaves run before the commit, so users inserted earlier in the
		// list are not committed and no event is pushed. A name repeated within the list also
		// fails, because the first copy is already visible inside the same session.
		run((m, changed) -> {
			for (User user : users) {
				if (m.isUser(user.getUserName(), namespace)) {
					throw new DBException("User (" + user.getUserName() + ") already exists");
				}
				insertUser(m, user, changed);
			}
			return null;
		});
	}

	/** Names that are no user of the namespace are skipped. */
	public void addUsersToGroups(List<String> userNames, List<String> groupNames) throws DBException {
		run((m, changed) -> {
			Set<String> groups = groupNames(groupNames);
			for (String userName : userNames) {
				if (m.isUser(userName, namespace)) {
					for (String group : groups) {
						addMembership(m, userName, group, changed);
					}
				}
			}
			return null;
		});
	}

	public Group getGroup(String groupName) throws DBException {
		return run((m, changed) -> {
			// Returns null when the mapper finds no such group.
			Group group = m.loadGroup(groupName, namespace);
			return group == null ? null : fill(m, group);
		});
	}

	public List<Group> getGroups(Collection<String> groupNames) throws DBException {
		if (groupNames.isEmpty()) {
			return new ArrayList<>();
		}
		return run((m, changed) -> fillGroups(m, m.loadSelectedGroups(groupNames, namespace)));
	}

	public User getUser(String userName) throws DBException {
		return run((m, changed) -> {
			User user = m.loadUser(userName, namespace);
			return user == null ? null : fill(m, user);
		});
	}

	public List<Group> listGroups() throws DBException {
		return run((m, changed) -> fillGroups(m, m.loadGroups(namespace)));
	}

	public List<Group> listCommonGroups(List<String> userNameList) throws DBException {
		// Duplicates are dropped before counting, so [alice, bob, alice] passes the two names and
		// the count 2 to loadCommonGroups.
		Set<String> userNames = new LinkedHashSet<>(userNameList);
		if (userNames.isEmpty()) {
			return new ArrayList<>();
		}
		return run((m, changed) -> fillGroups(m, m.loadCommonGroups(namespace, userNames, userNames.size())));
	}

	public List<User> listUsers() throws DBException {
		return run((m, changed) -> {
			List<User> users = m.loadUsers(namespace);
			for (User user : users) {
				fill(m, user);
			}
			return users;
		});
	}

	public List<User> listUsers(List<String> userNameList) throws DBException {
		// The result follows the order of the input list; unknown names are skipped, and a
		// repeated name yields a repeated entry.
		return run((m, changed) -> {
			List<User> users = new ArrayList<>();
			for (String userName : userNameList) {
				User user = m.loadUser(userName, namespace);
				if (user != null) {
					users.add(fill(m, user));
				}
			}
			return users;
		});
	}

	/** groupNames becomes the user's whole group set; a null newRealName keeps the real name. */
	public void editUser(String userName, String newRealName, List<String> groupNames) throws DBException {
		run((m, changed) -> {
			// An unknown user makes the call a no-op with no error and no event.
			if (!m.isUser(userName, namespace)) {
				return null;
			}
			if (newRealName != null) {
				m.modifyUser(userName, newRealName, namespace);
			}
			Set<String> groups = groupNames(groupNames);
			for (String group : m.loadGroupNames(userName, namespace)) {
				if (!groups.contains(group)) {
					removeMembership(m, userName, group, changed);
				}
			}
			for (String group : groups) {
				addMembership(m, userName, group, changed);
			}
			return null;
		});
	}

	public void removeUsers(List<String> userNameList) throws DBException {
		run((m, changed) -> {
			for (String userName : userNameList) {
				// Group names are collected before the memberships are deleted, so the event names
				// every group the removed users were in.
				changed.addAll(m.loadGroupNames(userName, namespace));
				m.deleteAllMembership(userName, namespace);
				m.deleteUser(userName, namespace);
			}
			return null;
		});
	}

	public void removeUserFromGroups(String userName, List<String> groupNames) throws DBException {
		removeUsersFromGroups(List.of(userName), groupNames);
	}

	public void removeUsersFromGroups(List<String> userNames, List<String> groupNames) throws DBException {
		run((m, changed) -> {
			Set<String> groups = groupNames(groupNames);
			for (String userName : userNames) {
				for (String group : groups) {
					removeMembership(m, userName, group, changed);
				}
			}
			return null;
		});
	}

	/**
	 * One unit of work run inside a session; it adds to changedGroups the name of each group whose
	 * memberships it altered.
	 */
	private interface Work<T> {
		T run(DBMapper mapper, Set<String> changedGroups) throws DBException;
	}

	/**
	 * Runs the work in one session committed at its end (rolled back when it fails), then pushes the
	 * event for the groups whose memberships changed.
	 */
	private <T> T run(Work<T> work) throws DBException {
		// A TreeSet, so the event lists each changed group once, in sorted order.
		Set<String> changed = new TreeSet<>();
		T result;
		try (SqlSession session = sessionFactory.openSession()) {
			result = work.run(session.getMapper(getMapperClass()), changed);
			session.commit();
		} catch (PersistenceException | IllegalArgumentException e) {
			getLog().error("DB operation failed in namespace (" + namespace + ")", e);
			throw new DBException(e.getMessage());
		}
		// The event goes out only after the session has committed and closed.
		if (!changed.isEmpty()) {
			eventBus.pushEvent(UserGroupEvent.createUpdatedGroupsEvent(namespace, changed));
		}
		return result;
	}

	private void insertUser(DBMapper m, User user, Set<String> changed) {
		// Sets the namespace on the caller's User object itself, before the insert.
		user.setNameSpace(namespace);
		m.insertUser(user);
		for (String group : new LinkedHashSet<>(user.getGroups())) {
			addMembership(m, user.getUserName(), group, changed);
		}
	}

	private void addMembership(DBMapper m, String userName, String group, Set<String> changed) {
		// Checking first keeps one row per user and group, and records the group only when a row
		// was really inserted.
		if (!m.isMembership(userName, group, namespace)) {
			m.insertMembership(new Membership(userName, group, namespace));
			changed.add(group);
		}
	}

	private void removeMembership(DBMapper m, String userName, String group, Set<String> changed) {
		if (m.isMembership(userName, group, namespace)) {
			m.deleteMembership(new Membership(userName, group, namespace));
			changed.add(group);
		}
	}

	/** Trimmed and checked as Group names; duplicates dropped, order kept. */
	private static Set<String> groupNames(Collection<String> names) {
		Set<String> groups = new LinkedHashSet<>();
		// Names that are equal after Group's normalisation collapse into one entry, at the
		// position of the first.
		for (String name : names) {
			groups.add(new Group(name).getName());
		}
		return groups;
	}

	private User fill(DBMapper m, User user) {
		// Replaces the user's group list with a fresh query and returns the same object, so
		// callers can use it inline.
		user.setGroups(m.loadGroupNames(user.getUserName(), namespace));
		return user;
	}

	private Group fill(DBMapper m, Group group) {
		group.setUserNames(m.loadUserNames(group.getName(), namespace));
		return group;
	}

	private List<Group> fillGroups(DBMapper m, List<Group> groups) {
		for (Group group : groups) {
			fill(m, group);
		}
		return groups;
	}
}
