/*
 * Checks a delegated session end to end. The test appends two shell services for the delegate
 * "fake" to the registry and submits as alice. It then reads back both the parameters the submit
 * service received and the statuses that the info service reports.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** A Delegate session hands its submission to the delegate's services as interactive_* and reads its status back. */
class DelegateSessionTest extends InteractiveTestHost {

	@Test
	void delegateSessionSubmitsWithInteractiveParametersAndFollowsTheReportedStatus() throws Exception {
		final Host host = host();
		// The submit service writes its interactive_* variables to a file in the session folder
		// and answers ef:success. session.info echoes a status element whose ef attribute is the
		// content of the state file. APPEND keeps the registry entries already copied in.
		Files.writeString(root.resolve("conf/services.registry"), String.join("\n",
				"//interactive.fake/submit shell echo \"$interactive_sessionUri $interactive_cluster $interactive_os $interactive_delegate_session_mode\""
						+ " > \"$INTERACTIVE_SESSION_DIR/submitted\" && echo '<ef:success xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"/>'",
				"//interactive.fake/session.info shell echo \"<list><status ef=\\\"$(cat \"$INTERACTIVE_SESSION_DIR/state\")\\\"/></list>\"", ""),
				StandardOpenOption.APPEND);
		final String uri = ((Element) run(host, "alice", "SubmitSession", "interactiveClass=d", "delegate=fake", "cluster=c1",
				"interactive_delegate_session_mode=virtual")).getAttribute("uri");
		final Path dir = Path.of(host.spooler(uri, "alice").getMetadata("INTERACTIVE_SESSION_DIR"));
		// interactive_os is not among the test's parameters, yet it arrives at the delegate as
		// linux.
		assertEquals(uri + " c1 linux virtual\n", Files.readString(dir.resolve("submitted")));
		assertEquals("Delegate", host.spooler(uri, "alice").getMetadata("INTERACTIVE_SESSION_TYPE"));

		Files.writeString(dir.resolve("state"), "Running");
		run(host, "alice", "UpdateSessions");
		assertEquals("Running", status(host, uri));
		Files.writeString(dir.resolve("state"), "Unknown");
		run(host, "alice", "UpdateSessions");
		// A report of Unknown leaves the last known status in place instead of overwriting
		// Running.
		assertEquals("Running", status(host, uri));
		Files.writeString(dir.resolve("state"), "Closed");
		run(host, "alice", "UpdateSessions");
		assertEquals("Closed", status(host, uri));
	}
}
