/*
 * Replaces the session manager and its token endpoint with one in-process HttpServer that records
 * every non-token request body. It then checks who may trigger set.group.guests and what
 * permissions request results. The guest groups are set directly on a bare spooler rather than on
 * a submitted session.
 */
package com.quaronia.dcvsm.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.quaronia.dcvsm.DcvsmTestHost;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The permissions file a share sends: the owner's line, then one for every guest with the collaborator permissions. */
class PermissionsTextTest extends DcvsmTestHost {

	@Test
	void everyGuestGetsTheCollaboratorPermissionsAndOnlyTheOwnerMayShare() throws Exception {
		// Copy-on-write because the handler thread adds entries while the test thread reads them.
		final List<String> sent = new CopyOnWriteArrayList<>();
		// Port 0 picks a free port, and a backlog of 0 takes the system default.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Token requests get a fixed access token. Every other request is recorded and
			// answered as one successful session with id s1.
			final boolean token = exchange.getRequestURI().getPath().equals("/oauth2/token");
			if (!token) {
				sent.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			final byte[] answer = (token ? "{\"access_token\":\"t\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
					: "{\"SuccessfulList\":[{\"SessionId\":\"s1\"}],\"UnsuccessfulList\":[]}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			final String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// Both the session manager endpoint and the auth endpoint point at this one server.
			final Host host = hostOn(base, base + "/oauth2/token");
			final SpoolerDetails session = host.newSpooler("alice", "session");
			session.setMetadata(Map.of("INTERACTIVE_SESSION_CLUSTER", "local", "INTERACTIVE_SESSION_DELEGATESESSIONID", "s1"));
			// One collaborator and one viewer, to show that both guest groups end up with the same
			// permission line.
			session.setGroupGuests("interactive-collaborators", new HashMap<>(Map.of("bob", "bob")));
			session.setGroupGuests("interactive-viewers", new HashMap<>(Map.of("dan", "dan")));

			// A guest calling the service gets an access refusal for the spooler, and no request
			// reaches the server.
			assertTrue(service(host, "bob", "//interactive.dcvsm/set.group.guests", "EF_EXPORT_SPOOLER_METADATA=" + session.getUri())
					.getTextContent().contains("Access to " + session.getUri()));
			assertEquals(List.of(), sent);
			service(host, "alice", "//interactive.dcvsm/set.group.guests", "EF_EXPORT_SPOOLER_METADATA=" + session.getUri());
			// The body is a JSON array of per-session updates. Only the first is checked, for its
			// Owner and PermissionsFile fields.
			final var request = JsonParser.parseString(sent.get(0)).getAsJsonArray().get(0).getAsJsonObject();
			assertEquals("alice", request.get("Owner").getAsString());
			// PermissionsFile is Base64 text. Decoded, it holds the section header, the %owner%
			// line, then one line per guest, collaborator before viewer, each ending in a newline.
			assertEquals("[permissions]\n%owner% allow builtin\nbob allow builtin\ndan allow builtin\n",
					new String(Base64.getDecoder().decode(request.get("PermissionsFile").getAsString()), StandardCharsets.UTF_8));
		} finally {
			// A delay of 0 stops the server at once, so its port and thread do not outlive the
			// test.
			server.stop(0);
		}
	}
}
