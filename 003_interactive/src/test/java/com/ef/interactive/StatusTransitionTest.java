/*
 * Drives sessions through Pending, Starting, Running, Closing, Closed and Error with
 * UpdateSessions, and checks the audit line written for each change. Each session's class and name
 * are the same string, so its lines can be told apart in the log.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Status transitions made by the updater, each with its audit line. */
class StatusTransitionTest extends InteractiveTestHost {

	private List<String> audit() throws Exception {
		// Reduces each log line to "NAME EVENT STATUS", e.g. "s starting Starting".
		return Files.readAllLines(root.resolve("var/log/interactive-audit.log")).stream()
				.map(l -> l.replaceAll(".* event=(\\S+) status=(\\S+) .* name=(\\S+) .*", "$3 $1 $2")).collect(Collectors.toList());
	}

	private String submit(final Host host, final String name) throws Exception {
		return ((Element) run(host, "alice", "SubmitSession", "interactiveClass=" + name, "name=" + name, "command=sleep 60")).getAttribute("uri");
	}

	@Test
	void startingWaitsForTheHookThenRunsAndClosesWhenTheJobEnds() throws Exception {
		// The starting hook succeeds only once a ready file exists in the session folder, so the
		// session waits in Starting until the test creates it.
		final Host host = host("INTERACTIVE_SESSION_STARTING_HOOK=test -e \"$INTERACTIVE_SESSION_DIR/ready\"");
		final String uri = submit(host, "s");
		run(host, "alice", "UpdateSessions");
		assertEquals("Starting", status(host, uri));
		Files.createFile(Path.of(host.spooler(uri, "alice").getMetadata("INTERACTIVE_SESSION_DIR"), "ready"));
		run(host, "alice", "UpdateSessions");
		assertEquals("Running", status(host, uri));
		assertTrue(host.spooler(uri, "alice").getMetadata("INTERACTIVE_SESSION_EXECUTION_HOST").length() > 0);
		endJob(host, uri);
		run(host, "alice", "UpdateSessions");
		assertEquals(List.of("s pending Pending", "s starting Starting", "s running Running", "s closed Closed"), audit());
	}

	@Test
	void closingWaitsForTheJobAndAnUnknownJobIsAnErrorAfterTheGracePeriod() throws Exception {
		// A grace period of 0 lets a session whose job is missing become Error on the first
		// update.
		final Host host = host("INTERACTIVE_DEFAULT_NEW_JOB_GRACE_PERIOD=0");
		final String closing = submit(host, "c");
		final SessionWrapper session = SessionFactory.load(host.environment("alice", Map.of()), closing);
		// Closing holds while the job runs. Setting it directly writes no audit line, as the
		// expected log shows.
		session.setClosing();
		run(host, "alice", "UpdateSessions");
		assertEquals("Closing", status(host, closing));
		session.close();
		ProcessHandle.of(Long.parseLong(host.spooler(closing, "alice").getMetadata("INTERACTIVE_SESSION_JOBID"))).ifPresent(p -> p.onExit().join());
		run(host, "alice", "UpdateSessions");
		assertEquals("Closed", status(host, closing));

		final String lost = submit(host, "l");
		final String job = host.spooler(lost, "alice").getMetadata("INTERACTIVE_SESSION_JOBID");
		// Deleting the job file makes the job unknown to the local job manager. The process is
		// destroyed by hand because endJobs no longer finds its file.
		Files.delete(root.resolve("var/jobs/local/" + job + ".job"));
		run(host, "alice", "UpdateSessions");
		ProcessHandle.of(Long.parseLong(job)).ifPresent(ProcessHandle::destroy);
		assertEquals("Error", status(host, lost));
		assertEquals(List.of("c pending Pending", "c closed Closed", "l pending Pending", "l error Error"), audit());
	}
}
