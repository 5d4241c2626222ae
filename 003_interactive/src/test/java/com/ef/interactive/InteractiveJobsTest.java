/*
 * Runs the interactive scriptlets against a fresh host, where each session's job is a real local
 * process whose id is kept as INTERACTIVE_SESSION_JOBID. Tests submit, check the answer element
 * and the session metadata, then end or inspect that process to drive status changes. The base
 * class ends any remaining processes after each test.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.host.Host;
import com.raldanor.scheduler.TriggerBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** The interactive jobs through their scriptlets, the stand-in host and its local job manager. */
class InteractiveJobsTest extends InteractiveTestHost {

	/**
	 * A command that outlives each test, so a session stays alive until its process is destroyed.
	 */
	private static final String SLEEP = "command=sleep 60";

	/**
	 * Takes the uri attribute of the answer, so it assumes the submission produced an ef:spooler
	 * rather than a prompt or an error.
	 */
	private static String submit(final Host host, final String user, final String... params) throws Exception {
		return ((Element) run(host, user, "SubmitSession", params)).getAttribute("uri");
	}

	@Test
	void submitStartsTheCommandThenFlagsDuplicatesAndTheMaximum() throws Exception {
		final Host host = host();
		final Element first = (Element) run(host, "alice", "SubmitSession", "interactiveClass=desktop", "name=one", SLEEP);
		assertEquals("ef:spooler", first.getTagName());
		assertEquals("Pending", status(host, first.getAttribute("uri")));
		final String job = host.spooler(first.getAttribute("uri"), "alice").getMetadata("INTERACTIVE_SESSION_JOBID");
		// The job id is a process id, and that process already exists while the status is still
		// Pending.
		assertTrue(ProcessHandle.of(Long.parseLong(job)).isPresent());

		// A second desktop submission without skipPrompt is not submitted; it answers with the
		// duplicated-sessions prompt, counting the one live session.
		final Element dup = (Element) run(host, "alice", "SubmitSession", "interactiveClass=desktop", SLEEP);
		assertEquals("ia:duplicated-sessions", dup.getTagName());
		assertEquals("1", dup.getAttribute("tot"));
		// skipPrompt bypasses the prompt but not the limit: with one live session, a maximum of 1
		// is exceeded and a maximum of 2 is not.
		final Element over = (Element) run(host, "alice", "SubmitSession", "interactiveClass=desktop", "skipPrompt=true", "interactiveMaxSessions=1", SLEEP);
		assertEquals("Exceeded the maximum number of sessions.", XMLUtils.getFirstElementByTagName(over, "ef:message").getTextContent());
		assertEquals("ef:spooler", ((Element) run(host, "alice", "SubmitSession", "interactiveClass=desktop", "skipPrompt=true",
				"interactiveMaxSessions=2", SLEEP)).getTagName());
	}

	@Test
	void connectRedirectsToTheSessionOrToTheErrorKeptInTheSessionTable() throws Exception {
		final Host host = host();
		final Element ok = (Element) run(host, "bob", "SubmitSession", "interactiveClass=x", "connect=true", SLEEP);
		assertTrue(XMLUtils.getFirstElementByTagName(ok, "ef:redirect").getTextContent().contains("connect.session&sessionUri=spooler://"));

		// With no command parameter the submission fails and is stored as an ef:item with id
		// INTERACTIVE_SUBMIT_ERROR_ plus a key. The redirect ends with error= and that same key,
		// and one Failed session is left behind.
		final Element failed = (Element) run(host, "bob", "SubmitSession", "interactiveClass=y", "name=none", "connect=true");
		final Element item = XMLUtils.getFirstElementByTagName(failed, "ef:item");
		assertTrue(item.getAttribute("id").startsWith("INTERACTIVE_SUBMIT_ERROR_"));
		assertEquals("No command to run", XMLUtils.getFirstElementByTagName(item, "ia:message").getTextContent());
		assertEquals("none", XMLUtils.getFirstElementByTagName(item, "ia:name").getTextContent());
		assertTrue(XMLUtils.getFirstElementByTagName(failed, "ef:redirect").getTextContent().endsWith(
				"error=" + item.getAttribute("id").substring("INTERACTIVE_SUBMIT_ERROR_".length())));
		assertEquals(1, host.spoolers("bob").stream().filter(s -> "Failed".equals(s.getMetadata("INTERACTIVE_SESSION_STATUS"))).count());
	}

	@Test
	void preSubmitHookRunsFromItsTriggerThenSubmits() throws Exception {
		// With a pre-submit hook set, submit starts no job yet; it only leaves a trigger named
		// after the spooler uri in the interactive group.
		final Host host = host("INTERACTIVE_SESSION_PRE_SUBMIT_HOOK=echo $INTERACTIVE_SESSION_CLASS > hook.out");
		final String uri = submit(host, "carol", "interactiveClass=desktop", SLEEP);
		assertNull(host.spooler(uri, "carol").getMetadata("INTERACTIVE_SESSION_JOBID"));
		final ScriptletEnvironment env = host.environment("carol", Map.of());
		assertNotNull(env.getTrigger("pre-submit-hook-" + uri, "interactive"));

		// Running the due trigger runs the hook in the spooler folder, starts the job and removes
		// the trigger, so a second run finds nothing due.
		final Element result = host.scheduler().runDue(host).values().iterator().next();
		assertNotNull(XMLUtils.getFirstElementByTagName(result, "ef:success"), result::toString);
		assertEquals("desktop\n", Files.readString(Path.of(host.spooler(uri, "carol").getPath(), "hook.out")));
		assertNotNull(host.spooler(uri, "carol").getMetadata("INTERACTIVE_SESSION_JOBID"));
		assertNull(env.getTrigger("pre-submit-hook-" + uri, "interactive"));
		assertTrue(host.scheduler().runDue(host).isEmpty());
	}

	@Test
	void updateSessionsRunsTheUsersSessionsAndClosesTheOneWhoseProcessEnded() throws Exception {
		final Host host = host();
		final String one = submit(host, "alice", "interactiveClass=desktop", SLEEP);
		final String two = submit(host, "alice", "interactiveClass=desktop", "skipPrompt=true", SLEEP);
		final String bobs = submit(host, "bob", "interactiveClass=desktop", SLEEP);
		// UpdateSessions run as alice moves only alice's sessions from Pending to Running; bob's
		// stays Pending.
		run(host, "alice", "UpdateSessions");
		assertEquals("Running", status(host, one));
		assertEquals("Running", status(host, two));
		assertEquals("Pending", status(host, bobs));

		// Once the process has ended, the next update closes that session and gives its spooler a
		// ttl of 5m. The other session is left alone.
		endJob(host, one);
		run(host, "alice", "UpdateSessions");
		assertEquals("Closed", status(host, one));
		assertEquals("5m", host.spooler(one, "alice").toNode().getAttribute("ttl"));
		assertEquals("Running", status(host, two));
	}

	@Test
	void updateAllSessionsRunsAsATriggerJobOverEveryUser() throws Exception {
		final Host host = host();
		final String alices = submit(host, "alice", "interactiveClass=desktop", SLEEP);
		submit(host, "bob", "interactiveClass=desktop", SLEEP);
		// The admin schedules update.all.sessions as an immediate trigger. Its text reports how
		// many sessions were updated, a tally by status, and how many changed.
		host.environment("admin", Map.of()).schedule("//com.raldanor.interactive/update.all.sessions", Map.of(),
				TriggerBuilder.newSimpleTrigger().withId("update-all").withGroup("interactive").startNow().build());
		String out = host.scheduler().runDue(host).values().iterator().next().getTextContent();
		assertTrue(out.startsWith("Updated 2 sessions in "), out);
		assertTrue(out.contains("{Running=2}, 2 changed"), out);

		endJob(host, alices);
		// Run directly, the same scriptlet returns its report as a string, and each change appears
		// as "of USER: OLD -> NEW".
		out = (String) run(host, "admin", "UpdateAllSessions");
		assertTrue(out.contains("{Running=1, Closed=1}, 1 changed") && out.contains("of alice: Running -> Closed"), out);
	}

	@Test
	void forwardUpdatesTheSessionAndCallsTheServiceWithItsMetadata() throws Exception {
		final Host host = host();
		final String uri = submit(host, "alice", "interactiveClass=desktop", SLEEP);
		final Element result = (Element) run(host, "alice", "ForwardScriptlet", "--arg", uri, "--arg", "//interactive.local/status", "--arg", "true");
		assertEquals("Running", XMLUtils.getFirstElementByTagName(result, "ia:job").getAttribute("status"));
		assertEquals("Running", status(host, uri));

		// Waiting for the process to exit after forwarding to close makes the next UpdateSessions
		// see the job as ended.
		run(host, "alice", "ForwardScriptlet", "--arg", uri, "--arg", "//interactive.local/close", "--arg", "false");
		ProcessHandle.of(Long.parseLong(host.spooler(uri, "alice").getMetadata("INTERACTIVE_SESSION_JOBID"))).ifPresent(p -> p.onExit().join());
		run(host, "alice", "UpdateSessions");
		assertEquals("Closed", status(host, uri));
	}
}
