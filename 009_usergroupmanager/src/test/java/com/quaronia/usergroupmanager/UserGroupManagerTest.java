/*
 * Runs the same scenario against a Derby server and a MySQL server. A manager for a fresh
 * namespace, named from System.nanoTime so that rows from earlier runs do not interfere, adds,
 * reads, edits and removes users while a queue collects its events. After each change, assertEvent
 * takes the next event and compares its group set with the groups whose memberships changed. A
 * second namespace on the same database shows that a user name in one namespace is separate from
 * the same name in the other.
 */
package com.quaronia.usergroupmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Needs the servers of stubs/bin: derby-server (127.0.0.1:1527, always) and mariadb-server
 * (127.0.0.1:3307, database/user/password ugm; the MySQL run is skipped when it is not up).
 */
class UserGroupManagerTest {

    @ParameterizedTest(name = "{0}")
    @CsvSource({"jdbc:derby://127.0.0.1:1527/ugm, 1527, true", "jdbc:mysql://127.0.0.1:3307/ugm, 3307, false"})
    void usersGroupsAndEvents(String url, int port, boolean required) throws Exception {
        // The Derby run always executes; the MySQL run is skipped by assumption when nothing
        // listens on its port.
        assumeTrue(required || reachable(port), "no server on port " + port);
        String ns = "test-" + System.nanoTime();
        UserGroupManager ugm = UserGroupManagerFactory.createUserGroupManager(ns, url, "ugm", "ugm");
        BlockingQueue<UserGroupEvent> events = new LinkedBlockingQueue<>();
        ugm.addEventListener(events::add);

        // " ops", with its leading space, is expected back as "ops", and the single call gives one
        // event naming both groups.
        ugm.addUsers(List.of(new User("alice", "Alice A", List.of("dev", " ops")), new User("bob", "Bob B", List.of("dev"))));
        assertEvent(events, ns, "dev", "ops");
        User alice = ugm.getUser("alice");
        assertEquals(List.of("dev", "ops"), alice.getGroups());
        assertEquals(ns, alice.getNameSpace());
        assertNotNull(alice.getCreationTime());
        assertEquals(List.of("alice", "bob"), ugm.getGroup("dev").getUserNames());
        assertEquals(List.of("dev", "ops"), names(ugm.listGroups()));
        assertEquals(List.of("dev"), names(ugm.listCommonGroups(List.of("alice", "bob"))));
        assertThrows(UGMException.class, () -> ugm.addUser(new User("bob")));

        UserGroupManager other = UserGroupManagerFactory.createUserGroupManager(ns + "-other", url, "ugm", "ugm");
        other.addUser(new User("alice", "Alice O", List.of()));
        // Alice moves from dev and ops to ops and qa: dev is removed, qa is added and ops is
        // untouched, so the event names dev and qa.
        ugm.editUser("alice", "Alice Z", List.of("ops", "qa"));
        assertEvent(events, ns, "dev", "qa");
        alice = ugm.getUser("alice");
        assertEquals("Alice Z", alice.getRealName());
        assertEquals("Alice O", other.getUser("alice").getRealName());
        assertEquals(List.of("ops", "qa"), alice.getGroups());

        // Bob was only in dev, so the event names dev, and dev, now without members, reads as
        // null.
        ugm.removeUsers(List.of("bob"));
        assertEvent(events, ns, "dev");
        assertNull(ugm.getUser("bob"));
        assertNull(ugm.getGroup("dev"));
        assertEquals(List.of("alice"), ugm.listUsers().stream().map(User::getUserName).collect(Collectors.toList()));
    }

    private static void assertEvent(BlockingQueue<UserGroupEvent> events, String ns, String... groups) throws InterruptedException {
        UserGroupEvent event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no event");
        assertEquals(ns, event.getNamespace());
        // Compared as sets, so the order of groups in the event does not matter.
        assertEquals(Set.of(groups), Set.copyOf(event.getGroups()));
    }

    private static List<String> names(List<Group> groups) {
        return groups.stream().map(Group::getName).collect(Collectors.toList());
    }

    private static boolean reachable(int port) {
        try (Socket socket = new Socket()) {
            // Any failure, including the 1000 ms connect timeout, counts as unreachable.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
