/*
 * Drives the user-group manager services end to end. setUp writes an EF root whose ef.conf points
 * at the Derby server. Each call goes through Host.execute as a named caller, with ns added as the
 * namespace parameter. The XML results are read by message, failed, user and list, so the
 * assertions check the ef:message text, whether an ef:error is present, and the attributes of
 * ugm:user and ugm:group elements.
 */
package com.ef.usergroupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.quaronia.usergroupmanager.UserGroupEvent;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The user-group manager services of the registry, run through the host stand-in of a fresh EF_ROOT against the
 * Derby Network Server of stubs/bin/derby-server (port DERBY_PORT, default 1527), each test in a namespace of its own.
 */
class UserGroupManagerServicesTest {

	/**
	 * create=true lets Derby create the ugmtest database on first connection. The same URL goes
	 * into ef.conf and, in the edit test, to the factory, so the services and the listener share
	 * one database.
	 */
	static final String DB_URL = "jdbc:derby://127.0.0.1:" + System.getenv().getOrDefault("DERBY_PORT", "1527") + "/ugmtest;create=true";

	@TempDir
	Path root;

	private Host host;
	/**
	 * JUnit builds a new instance for each test, so each test gets its own nanoTime value. The
	 * exact-map asserts on list.users and list.groups depend on this, since the database outlives
	 * the test.
	 */
	private final String ns = "test-" + System.nanoTime();

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(root.resolve("conf"));
		Files.copy(Path.of("stubs/ef-root/conf/services.registry"), root.resolve("conf/services.registry"));
		// admin is named in EF_ADMIN_USERS, which the tests rely on when they expect isEFAdmin to
		// be true for that user.
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\nEF_DB_URL=" + DB_URL + "\nEF_DB_USER_NAME=ugm\nEF_DB_USER_PASSWORD=ugm\n");
		host = new Host(root);
	}

	/**
	 * Each param is split at its first '=', so a value may hold '=' or newlines; a param with no
	 * '=' makes substring throw. For example, "userNames=alice\nadmin" gives the key userNames and
	 * the value alice, newline, admin. namespace is put first, and a param of that name would
	 * replace it.
	 */
	private Element service(final String user, final String name, final String... params) {
		final Map<String, String> map = new LinkedHashMap<>(Map.of("namespace", ns));
		for (final String p : params) {
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		return host.execute(user, "//com.raldanor.user-group-manager/" + name, map);
	}

	/**
	 * failed depends on the lookup giving null when the tag is absent, so message throws a
	 * NullPointerException on a result with no ef:message.
	 */
	private static String message(final Element result) {
		return XMLUtils.getFirstElementByTagName(result, "ef:message").getTextContent();
	}

	private static boolean failed(final Element result) {
		return XMLUtils.getFirstElementByTagName(result, "ef:error") != null;
	}

	private Element user(final String userName) {
		return XMLUtils.getFirstElementByTagName(service("admin", "get.user", "userName=" + userName), "ugm:user");
	}

	/** userName -> groups, of list.users or list.groups (name -> users). */
	private Map<String, String> list(final String service, final String tag, final String key, final String value) {
		final NodeList nodes = service("admin", service).getElementsByTagName(tag);
		final Map<String, String> map = new TreeMap<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			map.put(((Element) nodes.item(i)).getAttribute(key), ((Element) nodes.item(i)).getAttribute(value));
		}
		return map;
	}

	@Test
	void addUserThenGetUser() {
		assertEquals("User added correctly.", message(service("admin", "add.user", "userName=alice", "realName=Alice A", "groups=dev,all-users")));
		service("admin", "add.user", "userName=admin", "realName=Root", "groups=ops");
		// add.user was given dev,all-users, but all-users is not among the stored groups.
		assertEquals("dev", user("alice").getAttribute("groups"));
		assertEquals(ns, user("alice").getAttribute("nameSpace"));
		assertEquals("false", user("alice").getAttribute("isAdmin"));
		assertEquals("true", user("admin").getAttribute("isAdmin"));
		assertEquals("true", user("admin").getAttribute("isEFAdmin"));
		assertTrue(message(service("admin", "add.user", "userName=alice", "realName=Again")).contains("already exists"));
	}

	@Test
	void addUsersFromSpoolerFileAndTextKeepsGoodLinesAndNamesBadOnes() throws Exception {
		final SpoolerDetails spooler = host.newSpooler("admin", "data");
		Files.writeString(Path.of(spooler.getPath(), "users.csv"), "bob,Bob B,dev\r\n");
		// carol's realName is quoted because it contains a comma, and her groups arrive as the
		// fields "dev" and " qa" and are stored as dev,qa. dave's line has only two fields, and it
		// is the one line rejected while the others are still imported.
		final Element result = service("admin", "add.users", "EF_SPOOLER=" + spooler.getPath(), "fileCSV=users.csv",
				"usersCSV=carol,\"King, Carol\",dev, qa\ndave,Dave D");
		assertEquals("Import failed for the following users:\n(dave,Dave D). Reason: Malformed CSV line.", message(result));
		assertEquals(Map.of("bob", "dev", "carol", "dev,qa"), list("list.users", "ugm:user", "userName", "groups"));
		assertEquals("King, Carol", user("carol").getAttribute("realName"));
		assertEquals("Invalid CSV file.", message(service("admin", "add.users", "EF_SPOOLER=" + spooler.getPath(), "fileCSV=../x.csv")));
	}

	@Test
	void editUserReplacesGroupsAndNotifiesListeners() throws Exception {
		final BlockingQueue<UserGroupEvent> events = new LinkedBlockingQueue<>();
		// A second manager for the same namespace and database. The listener receives the events
		// of the services' changes, so it has to be added before the first add.user or that event
		// is missed.
		UserGroupManagerFactory.createUserGroupManager(ns, DB_URL, "ugm", "ugm").addEventListener(events::add);
		service("admin", "add.user", "userName=alice", "realName=Alice A", "groups=dev,ops");
		// poll waits up to 5 seconds and returns null if no event came, which then fails with a
		// NullPointerException. Set.copyOf ignores the order of the groups.
		assertEquals(Set.of("dev", "ops"), Set.copyOf(events.poll(5, TimeUnit.SECONDS).getGroups()));
		assertEquals("User 'alice' modified correctly.", message(service("admin", "edit.user", "userName=alice", "newRealName=Alice Z", "newGroups=ops,qa")));
		// Going from dev,ops to ops,qa reports dev and qa, the groups removed and added; ops,
		// which is unchanged, is left out.
		assertEquals(Set.of("dev", "qa"), Set.copyOf(events.poll(5, TimeUnit.SECONDS).getGroups()));
		assertEquals("ops,qa", user("alice").getAttribute("groups"));
		assertEquals("Alice Z", user("alice").getAttribute("realName"));
		service("admin", "add.user", "userName=admin", "realName=Root", "groups=");
		// admin was added with no groups, yet after setting dev its stored list is admin,dev.
		service("admin", "edit.user", "userName=admin", "newGroups=dev");
		assertEquals("admin,dev", user("admin").getAttribute("groups"));
	}

	@Test
	void removeUsersNeedsAnAdminAndSparesAdminsAndTheCaller() {
		service("admin", "add.user", "userName=alice", "realName=A", "groups=dev");
		service("admin", "add.user", "userName=admin", "realName=Root", "groups=dev");
		// alice is not an admin, so the ACL refuses the call; the message is passed as the failure
		// text.
		final Element refused = service("alice", "remove.users", "userNames=admin");
		assertTrue(message(refused).contains("not authorized by ACL admin-only"), message(refused));
		service("admin", "remove.users", "userNames=alice\nadmin");
		assertEquals(Set.of("admin"), list("list.users", "ugm:user", "userName", "groups").keySet());
	}

	@Test
	void exportUsersAsCsvWithItsDownloadName() throws Exception {
		service("admin", "add.user", "userName=alice", "realName=Alice A", "groups=dev,ops");
		service("admin", "add.user", "userName=bob", "realName=Bob B", "groups=dev");
		service("admin", "add.user", "userName=carol", "realName=King, Carol", "groups=qa");
		// Runs the ExportUsers scriptlet directly so that its environment, and the content name it
		// sets on the response, can be inspected.
		final Host.Call call = new Host.Call(List.of("com.ef.usergroupmanager.scriptlets.ExportUsers", "namespace=" + ns, "userNames=bob"));
		final ScriptletEnvironment env = host.environment("admin", call.parameters);
		assertEquals("bob,Bob B,dev\n", host.run(env, call));
		final String name = env.getResponseProperties().getContentName();
		assertTrue(name.startsWith("exported.users." + ns + ".") && name.endsWith(".csv"), name);
		// With no userNames, every user of the namespace is exported in name order: a realName
		// holding a comma is quoted, and each group is its own trailing field.
		assertEquals("alice,Alice A,dev,ops\nbob,Bob B,dev\ncarol,\"King, Carol\",qa\n", XMLUtils.getEfOutputText(service("admin", "export.users")));
	}

	@Test
	void listUsernamesMatchesNameOrRealName() {
		service("admin", "add.user", "userName=alice", "realName=Alice A", "groups=");
		service("admin", "add.user", "userName=bob", "realName=Bob Alison", "groups=");
		service("admin", "add.user", "userName=carol", "realName=Carol C", "groups=");
		// bob is not an admin, yet he may list names. ALI matches alice by userName and Bob Alison
		// by realName regardless of case, and does not match carol.
		final NodeList found = service("bob", "list.usernames", "search=ALI").getElementsByTagName("ef:user");
		assertEquals(2, found.getLength());
		assertEquals("Bob Alison", found.item(1).getTextContent());
		assertEquals(3, service("bob", "list.usernames").getElementsByTagName("ef:user").getLength());
	}

	@Test
	void groupsAreListedAndSetInCommon() {
		service("admin", "add.user", "userName=alice", "realName=A", "groups=dev,ops");
		service("admin", "add.user", "userName=bob", "realName=B", "groups=dev");
		assertEquals("alice,bob", XMLUtils.getFirstElementByTagName(service("bob", "get.group", "name=dev"), "ugm:group").getAttribute("users"));
		assertEquals(Map.of("dev", "alice,bob", "ops", "alice"), list("list.groups", "ugm:group", "name", "users"));
		final Element common = service("bob", "list.common.groups", "userNames=alice\nbob");
		assertEquals(1, common.getElementsByTagName("ugm:group").getLength());
		service("admin", "set.users.to.common.groups", "userNames=alice\nbob", "oldGroups=dev", "newGroups=web");
		assertEquals(Map.of("ops", "alice", "web", "alice,bob"), list("list.groups", "ugm:group", "name", "users"));
	}

	@Test
	void loginRecordsTheUserOnlyWhenAllUsersAreAllowed() {
		// With ALLOW_ALL_USERS=false the login still succeeds but records nothing, so the get.user
		// that follows fails.
		assertFalse(failed(service("carol", "login", "ALLOW_ALL_USERS=false", "realName=Carol")));
		assertTrue(failed(service("admin", "get.user", "userName=carol")));
		service("carol", "login", "ALLOW_ALL_USERS=true", "realName=Carol", "groupNames= dev , all-users");
		service("admin", "login", "ALLOW_ALL_USERS=true", "realName=Root", "groupNames=ops");
		assertEquals("dev", user("carol").getAttribute("groups"));
		assertFalse(user("carol").getAttribute("lastLoginTime").isEmpty());
		assertEquals("admin,ops", user("admin").getAttribute("groups"));
	}
}
