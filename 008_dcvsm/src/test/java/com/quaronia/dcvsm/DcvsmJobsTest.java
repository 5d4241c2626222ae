/*
 * Runs the delegate's scriptlets and services through a Host built by DcvsmTestHost against its
 * SessionManagerServer, then checks the XML answers and the spooler metadata they leave. Most
 * tests submit sessions as the same owner and call update, which waits past the server's 300 ms
 * delay before running UpdateSessions. That wait is what moves states from CREATING to READY and
 * from DELETING to DELETED. Each test gets a fresh root through the TempDir field.
 */
package com.quaronia.dcvsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The dcvsm delegate's jobs, run as the portal runs them, against the session-manager stand-in. */
class DcvsmJobsTest extends DcvsmTestHost {

	/**
	 * Every forward call goes through this service, and the target delegate service travels in the
	 * serviceUri parameter.
	 */
	private static final String FORWARD = "//com.raldanor.interactive/forward";

	/**
	 * Prefixes the delegate service name with interactive.dcvsm and passes the spooler uri as
	 * sessionUri.
	 */
	private static Element forward(final Host host, final String user, final String uri, final String service) {
		return service(host, user, FORWARD, "sessionUri=" + uri, "serviceUri=//interactive.dcvsm/" + service, "updateSession=false");
	}

	/**
	 * Reads the text of the first attr element in the answer. An empty string means no token was
	 * handed out, and a granted token has 32 characters in the tests below.
	 */
	private static String token(final Host host, final String user, final String uri) {
		return forward(host, user, uri, "get.connection.token").getElementsByTagNameNS("*", "attr").item(0).getTextContent();
	}

	private static List<String> attributes(final Element e, final String tag, final String attribute) {
		final NodeList nodes = e.getElementsByTagNameNS("*", tag);
		// NodeList is not Iterable, so indices 0 to getLength()-1 are generated and one attribute
		// is collected per matching element in document order. An absent attribute gives an empty
		// string.
		return Stream.iterate(0, i -> i + 1).limit(nodes.getLength()).map(i -> ((Element) nodes.item(i)).getAttribute(attribute))
				.collect(Collectors.toList());
	}

	@Test
	void submitCreatesTheSessionWithItsOptionsAndAnUnmetRequirementIsRefused() throws Exception {
		final Host host = host();
		// The storage root passed at submit must come back as the public storage root after the
		// first update, which shows that submit options reach the created session.
		final String uri = submit(host, "interactive_delegate_storage_root=/data/alice");
		// Right after submit the server's delay has not passed, so the delegate still reports
		// CREATING.
		assertEquals("CREATING", meta(host, uri, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
		assertEquals("dcv2sm", meta(host, uri, "INTERACTIVE_SESSION_REMOTE"));
		update(host);
		assertEquals("Running", meta(host, uri, "INTERACTIVE_SESSION_STATUS"));
		assertEquals("/data/alice", meta(host, uri, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STORAGE_ROOT"));
		assertEquals("Virtual", meta(host, uri, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_SESSION_TYPE"));

		// Requiring a windows server that no server matches must fail at submit, with the
		// requirement quoted in the answer.
		final Element refused = (Element) run(host, "alice", "com.ef.interactive.scriptlets.SubmitSession", "interactiveClass=desktop",
				"delegate=dcvsm", "cluster=local", "skipPrompt=true", "os=windows");
		assertTrue(refused.getTextContent().contains("No server satisfies the requirements: dcv:os-family = 'windows'"), refused.getTextContent());
	}

	@Test
	void closeDeletesTheSessionForItsOwnerOnly() throws Exception {
		final Host host = host();
		final String uri = submit(host);
		update(host);
		// A non-owner's close is refused with a permissions message. Only the owner's close
		// returns a success element and moves the session to DELETING.
		assertTrue(forward(host, "bob", uri, "close").getTextContent().contains("User bob does not have permissions to close session"));
		assertEquals(1, forward(host, "alice", uri, "close").getElementsByTagNameNS("*", "success").getLength());
		assertEquals("DELETING", meta(host, uri, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
		// After the delay the deletion has completed: the portal status reads Closed and the
		// delegate state DELETED.
		update(host);
		assertEquals("Closed", meta(host, uri, "INTERACTIVE_SESSION_STATUS"));
		assertEquals("DELETED", meta(host, uri, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
	}

	@Test
	void connectionTokensGoToTheOwnerAndTheGuestsOnly() throws Exception {
		final Host host = host();
		final String uri = submit(host);
		update(host);
		// The owner gets a 32-character token, and another user gets an empty one until the
		// session is shared with them.
		assertEquals(32, token(host, "alice", uri).length());
		assertEquals("", token(host, "bob", uri));
		// Sharing with one collaborator grants a token to that user only; a third user still gets
		// none.
		assertEquals(1, service(host, "alice", "//com.raldanor.interactive/share.session", "sessionUri=" + uri, "collaborators=bob")
				.getElementsByTagNameNS("*", "success").getLength());
		assertEquals(32, token(host, "bob", uri).length());
		assertEquals("", token(host, "carol", uri));
	}

	@Test
	void theScreenshotIsWrittenIntoTheSessionFolder() throws Exception {
		final Host host = host();
		final String uri = submit(host);
		update(host);
		// The screenshot is written as screenshot.png inside the session directory, and only its
		// first four bytes, the start of the PNG signature, are compared. The metadata records the
		// file under interactive-data.
		final Path png = Path.of(meta(host, uri, "INTERACTIVE_SESSION_DIR"), "screenshot.png");
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(png), 4));
		assertEquals("interactive-data/screenshot.png", meta(host, uri, "INTERACTIVE_SESSION_SCREENSHOT_FILE"));
	}

	@Test
	void listAllSessionsReconcilesTheSpoolersAndRecoversASessionWithoutOne() throws Exception {
		final Host host = host();
		// Two sessions: one keeps its spooler, and the other has its spooler folder deleted, so
		// only the server still knows it.
		final String kept = submit(host), lost = submit(host);
		final String lostId = meta(host, lost, "INTERACTIVE_SESSION_DELEGATESESSIONID");
		try (Stream<Path> files = Files.walk(Path.of(lost.substring("spooler://".length())))) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// A spooler that claims a delegate session id the server does not have; the listing must
		// mark it UNKNOWN.
		final SpoolerDetails stale = host.newSpooler("alice", "session");
		stale.setMetadata(Map.of("INTERACTIVE_SESSION_DELEGATE", "dcvsm", "INTERACTIVE_SESSION_CLUSTER", "local",
				"INTERACTIVE_SESSION_DELEGATESESSIONID", "gone"));
		// Waits past the 300 ms delay so the kept session is READY when listed.
		Thread.sleep(500);

		// The listing must report both server sessions, including the one whose spooler is gone,
		// and it updates the state of each spooler it can match.
		final Element list = service(host, "alice", "//interactive.dcvsm/list.all.sessions", "cluster=local");
		assertTrue(attributes(list, "delegate-session", "id").containsAll(List.of(meta(host, kept, "INTERACTIVE_SESSION_DELEGATESESSIONID"), lostId)));
		assertEquals("READY", meta(host, kept, "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
		assertEquals("UNKNOWN", meta(host, stale.getUri(), "INTERACTIVE_SESSION_DELEGATE_PUBLIC_STATE"));
		// The recovered spooler is checked after a second listing. Exactly one spooler must carry
		// the lost id, named from the original name with a [Recovered] prefix.
		service(host, "alice", "//interactive.dcvsm/list.all.sessions", "cluster=local");
		final List<SpoolerDetails> recovered = host.spoolers("alice").stream()
				.filter(s -> lostId.equals(s.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID"))).collect(Collectors.toList());
		assertEquals(1, recovered.size());
		assertEquals("[Recovered] work", recovered.get(0).getName());
		assertEquals("Running", recovered.get(0).getMetadata("INTERACTIVE_SESSION_STATUS"));
	}

	@Test
	void sessionInfoGivesTheMappedStatusAndRejectsAnUnknownCluster() throws Exception {
		final Host host = host();
		final String uri = submit(host);
		// Waits past the delay without running UpdateSessions, so session.info itself must read
		// READY from the server and map it to Running.
		Thread.sleep(500);
		final String id = meta(host, uri, "INTERACTIVE_SESSION_DELEGATESESSIONID");
		final Element info = service(host, "alice", "//interactive.dcvsm/session.info", "cluster=local", "delegateSessionId=" + id);
		assertEquals(List.of("Running"), attributes(info, "status", "ef"));
		assertEquals(List.of("READY"), attributes(info, "status", "delegate"));
		// An unknown cluster name is rejected with a message that lists the configured clusters,
		// here only local.
		assertTrue(service(host, "alice", "//interactive.dcvsm/session.info", "cluster=other", "delegateSessionId=" + id).getTextContent()
				.contains("cluster (other) is invalid! Valid clusters are: local"));
	}

	@Test
	void listClustersNamesEachConfiguredCluster() throws Exception {
		// The two-cluster id list is passed as a host setting. The answer keeps its order and
		// types each cluster dcvsm, even though only local has connection settings.
		final Element list = service(host(), "alice", "//interactive.dcvsm/list.clusters", "DCVSM_CLUSTER_IDS=local,gpu");
		assertEquals(List.of("local", "gpu"), attributes(list, "cluster", "id"));
		assertEquals(List.of("dcvsm", "dcvsm"), attributes(list, "cluster", "type"));
	}
}
