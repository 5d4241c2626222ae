/*
 * Checks the HTML action menus that the VDI admin scriptlets return, run as admin through the
 * host. setUp copies four files from stubs/ef-root and appends the Derby URL to the copied
 * ef.conf. run passes the fully qualified scriptlet class followed by key=value tokens. ids
 * collects the id of each item-action entry in order, so a whole menu can be compared as one list.
 */
package com.ef.vdi.scriptlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin action menus, run through the host stand-in of a copy of stubs/ef-root (registry, services table,
 * hydrogen.actions.xsl) whose database is the Derby Network Server of stubs/bin/derby-server (port DERBY_PORT).
 */
class ManageActionsTest {

	@TempDir
	Path root;

	private Host host;
	private final String ns = "vdi-" + System.nanoTime();

	@BeforeEach
	void setUp() throws Exception {
		// Files.copy does not create parent directories, so each one is made first.
		for (final String file : List.of("conf/ef.conf", "conf/services.registry", "conf/services.table", "plugins/hydrogen/lib/xsl/hydrogen.actions.xsl")) {
			Files.createDirectories(root.resolve(file).getParent());
			Files.copy(Path.of("stubs/ef-root", file), root.resolve(file));
		}
		// The leading newline puts the appended key on its own line even if the copied ef.conf has
		// no final newline.
		Files.writeString(root.resolve("conf/ef.conf"), "\nEF_DB_URL=jdbc:derby://127.0.0.1:" + System.getenv().getOrDefault("DERBY_PORT", "1527")
				+ "/ugmtest;create=true\n", StandardOpenOption.APPEND);
		host = new Host(root);
	}

	private String run(final String scriptlet, final String... params) throws Exception {
		final List<String> tokens = new ArrayList<>(List.of("com.ef.vdi.scriptlets." + scriptlet));
		tokens.addAll(Arrays.asList(params));
		final Host.Call call = new Host.Call(tokens);
		return (String) host.run(host.environment("admin", call.parameters), call);
	}

	private static List<String> ids(final String menu) {
		final List<String> ids = new ArrayList<>();
		// Captures the id attribute of each item-action li, in document order.
		final Matcher m = Pattern.compile("<li class=\"item-action\" id=\"([^\"]*)\"").matcher(menu);
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	@Test
	void usersMenuOffersRemoveExceptForAdminsAndSelf() throws Exception {
		for (final String user : List.of("bob", "admin")) {
			// The apostrophe in realName shows how the menu escapes quotes.
			host.execute("admin", "//com.raldanor.user-group-manager/add.user", Map.of("namespace", ns, "userName", user, "realName", user + " O'Neil", "groups", "dev"));
		}
		final String menu = run("GetManageUsersActions", "userName=bob", "plugin=" + ns);
		assertEquals(List.of("bob", "remove"), ids(menu));
		// The apostrophe comes out as \x27 inside the JavaScript string, and the last argument is
		// the caller, admin.
		assertTrue(menu.contains("manageUsers.goEdit('bob', 'bob O\\x27Neil', 'false', 'false', 'dev', 'admin')"), menu);
		assertTrue(menu.contains("value=\"//com.raldanor.user-group-manager/remove.users\"") && menu.contains("action=\"/raldanor/vdi/vdi.admin.xml\""), menu);
		// An admin's own row offers no remove entry.
		assertEquals(List.of("admin"), ids(run("GetManageUsersActions", "userName=admin", "plugin=" + ns)));
		assertEquals("Error getting user (nobody)", assertThrows(EFErrorException.class, () -> run("GetManageUsersActions", "userName=nobody", "plugin=" + ns)).getMessage());
	}

	/** Unlike 001, only unpublished services are checked for a lock. */
	@Test
	void servicesMenuFollowsStatusAndTheLockOfUnpublishedOnes() throws Exception {
		assertEquals(List.of("edit", "test", "unpublish", "duplicate", "export"), ids(run("GetManageServicesActions", "rowId=interactive_linux-desktop", "plugin=vdi")));
		final String unpublished = run("GetManageServicesActions", "rowId=interactive_matlab", "plugin=vdi");
		// Unlike the published row above, an unpublished one offers publish and delete instead of
		// unpublish.
		assertEquals(List.of("edit", "test", "publish", "duplicate", "export", "delete"), ids(unpublished));
		assertTrue(unpublished.contains("manageServices.goPublish('interactive_matlab', 'MATLAB')") && unpublished.contains("name=\"serviceType\" value=\"interactive\""), unpublished);
		assertEquals(List.of("no-action"), ids(run("GetManageServicesActions", "rowId=interactive_windows", "plugin=vdi")));
		assertTrue(run("GetManageServicesActions", "rowId=batch_broken", "plugin=vdi").contains("Do you really want to delete Service with Id 'batch_broken'?"));
		// batch_none raises EFErrorException, while batch_broken still gets a delete prompt.
		assertThrows(EFErrorException.class, () -> run("GetManageServicesActions", "rowId=batch_none", "plugin=vdi"));
	}
}
