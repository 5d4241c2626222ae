/*
 * Tests which spoolers DuplicatedSessionMatcher counts for alice's "desktop" class, and how its
 * session limit comes from the request, the host's default, or neither. Spoolers are made directly
 * with class and status metadata, without running a submission.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils.SessionStatus;
import com.ef.interactive.utils.DuplicatedSessionMatcher;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DuplicatedSessionMatcherTest extends InteractiveTestHost {

	/**
	 * Statuses that count as alive; Closed is not among them, so a closed session is no duplicate.
	 */
	private static final SessionStatus[] ALIVE = {SessionStatus.Pending, SessionStatus.Starting, SessionStatus.Running};

	private static void spooler(final Host host, final String user, final String type, final String cls, final String status) {
		final SpoolerDetails s = host.newSpooler(user, type);
		s.setMetadata(Map.of("INTERACTIVE_SESSION_CLASS", cls, "INTERACTIVE_SESSION_STATUS", status));
	}

	private static DuplicatedSessionMatcher matcher(final Host host, final String max) {
		return new DuplicatedSessionMatcher(host.environment("alice", Map.of()), "alice", "desktop", "Desktop", max, ALIVE);
	}

	@Test
	void onlyTheUsersLiveSessionsOfTheClassCount() throws Exception {
		final Host host = host();
		spooler(host, "alice", "session", "desktop", "Running");
		spooler(host, "alice", "session", "desktop", "Pending");
		spooler(host, "alice", "session", "desktop", "Closed");
		spooler(host, "alice", "session", "xterm", "Running");
		spooler(host, "alice", "data", "desktop", "Running");
		spooler(host, "bob", "session", "desktop", "Running");
		// Of the six spoolers only the first two match: the third is Closed, the fourth has
		// another class, the fifth has type data, and the sixth belongs to bob.
		assertEquals("2", matcher(host, "").toElement().getAttribute("tot"));
		assertEquals(2, matcher(host, "").toElement().getElementsByTagName("ef:spooler").getLength());
		// With a null class and type nothing is matched, so no duplicates are found.
		assertFalse(new DuplicatedSessionMatcher(host.environment("alice", Map.of()), "alice", null, null, null, ALIVE).hasDuplicates());
	}

	@Test
	void theLimitIsTheRequestsThenTheDefaultAndNegativeMeansNone() throws Exception {
		Host host = host();
		spooler(host, "alice", "session", "desktop", "Running");
		// With one live session, a limit of 2 allows another and 1 does not. -1, and null with no
		// host default, lift the limit. A non-numeric limit is rejected when the matcher is built.
		assertTrue(matcher(host, "2").allowsMore());
		assertFalse(matcher(host, "1").allowsMore());
		assertEquals("false", matcher(host, "1").toElement().getAttribute("allow-more"));
		assertTrue(matcher(host, "-1").allowsMore());
		assertTrue(matcher(host, null).allowsMore());
		assertThrows(IllegalArgumentException.class, () -> matcher(host, "two"));

		// With a host default of 1, a null request uses the default, while an explicit 3 overrides
		// it.
		final Host limited = host("INTERACTIVE_DEFAULT_MAX_SESSIONS=1");
		assertFalse(matcher(limited, null).allowsMore());
		assertTrue(matcher(limited, "3").allowsMore());
	}
}
