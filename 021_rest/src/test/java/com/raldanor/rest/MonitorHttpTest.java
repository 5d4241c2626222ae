/*
 * Exercises the REST endpoints over real HTTP. Before each test a WebHost with RestHost added to
 * the test host is started, and it is stopped afterwards. Requests use Basic authentication whose
 * password is the user name plus -pw. The tests check status codes and body fragments: the monitor
 * users, logout and licences endpoints for admin, the 401 for a non-admin or missing credentials,
 * and the 403 licence refusal that alice gets from the grid, system and vdi resources.
 */
package com.raldanor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.host.Host;
import com.raldanor.stubs.rest.RestHost;
import com.raldanor.stubs.web.WebHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The monitor endpoints over HTTP on the web host's Jetty, and the licence refusal of the others. */
class MonitorHttpTest extends RestTestHost {

	private Host host;
	private WebHost web;

	@BeforeEach
	void start() throws Exception {
		host = host();
		// Requests go to web.base(), so they reach whatever port the host was started on.
		web = RestHost.addTo(new WebHost(0), host).start();
	}

	@AfterEach
	void stop() throws Exception {
		web.stop();
	}

	private HttpResponse<String> call(String method, String path, String user) throws Exception {
		// For user alice the header carries the Base64 of alice:alice-pw, and the request has no
		// body whatever the method.
		String auth = Base64.getEncoder().encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder(URI.create(web.base() + "/rest" + path)).header("Authorization", "Basic " + auth)
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void usersListsTheLoggedInSessionsForAnAdminOnly() throws Exception {
		// Logs bob in, so the admin's list shows a session whose id and user are both bob.
		host.sessionMap("bob");
		HttpResponse<String> admin = call("GET", "/monitor/users", "admin");
		assertEquals(200, admin.statusCode());
		assertTrue(admin.body().contains("{\"id\":\"bob\",\"user\":\"bob\"}"), admin.body());
		HttpResponse<String> alice = call("GET", "/monitor/users", "alice");
		assertEquals(401, alice.statusCode());
		assertTrue(alice.body().contains("Unauthorized to query users"), alice.body());
	}

	@Test
	void logoutEndsTheSessionsOfALoggedInUserAndRefusesAnUnknownOne() throws Exception {
		host.sessionMap("bob");
		HttpResponse<String> bob = call("POST", "/monitor/users/logout/bob", "admin");
		assertEquals(200, bob.statusCode());
		assertTrue(bob.body().contains("User logged out successfully."), bob.body());
		assertFalse(host.loggedUsers().contains("bob"));
		// A user with no session is refused with 400 and a message naming that user.
		HttpResponse<String> nobody = call("POST", "/monitor/users/logout/nobody", "admin");
		assertEquals(400, nobody.statusCode());
		assertTrue(nobody.body().contains("No sessions found for nobody"), nobody.body());
	}

	@Test
	void licensesListsTheLicenceStatusForAnAdmin() throws Exception {
		HttpResponse<String> admin = call("GET", "/monitor/licenses", "admin");
		assertEquals(200, admin.statusCode());
		// With no licence in use, the list serialises as an empty JSON array.
		assertEquals("[]", admin.body());
	}

	@Test
	void theOtherResourcesAnswerTheLicenceRefusal() throws Exception {
		for (String path : new String[] { "/grid/jobs", "/system/spoolers", "/vdi/sessions" }) {
			HttpResponse<String> refused = call("GET", path, "alice");
			assertEquals(403, refused.statusCode(), path);
			assertTrue(refused.body().contains("\"title\":\"NoSuchLicenseException\""), refused.body());
		}
	}

	@Test
	void aRequestWithoutValidCredentialsIsNotSignedIn() throws Exception {
		// No Authorization header is sent, and the refusal is the same 401 a non-admin gets from
		// this path.
		HttpRequest request = HttpRequest.newBuilder(URI.create(web.base() + "/rest/monitor/users")).build();
		assertEquals(401, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
