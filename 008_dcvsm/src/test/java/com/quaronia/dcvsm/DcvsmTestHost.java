/*
 * Builds a throwaway portal root per test from files under stubs/ef-root and points its cluster
 * local at a SessionManagerServer started once per JVM on free ports. It also offers helpers that
 * run scriptlets and services as a user and read spooler metadata. Subclasses call host or hostOn
 * first, and every helper takes the Host those return.
 */
package com.quaronia.dcvsm;

import com.raldanor.host.Host;
import com.raldanor.stubs.dcvsm.SessionManagerServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * A fresh EF_ROOT with the stand-in's registry and the interactive and dcvsm settings, whose cluster "local" is the
 * session-manager stand-in started once in this JVM (sessions get READY, or DELETED, after 300 ms).
 */
public abstract class DcvsmTestHost {

	/**
	 * Zero until smEndpoint starts the server. They are static so every test in the JVM shares
	 * that one server and its auth port.
	 */
	private static int smPort, authPort;

	@TempDir
	protected Path root;

	protected Host host(final String... settings) throws Exception {
		// authPort is read after smEndpoint has run, because Java evaluates arguments left to
		// right. Swapping the two arguments would pass port 0 on the first call.
		return hostOn(smEndpoint(), "http://127.0.0.1:" + authPort + "/oauth2/token", settings);
	}

	protected Host hostOn(final String smEndpoint, final String authEndpoint, final String... settings) throws Exception {
		for (String conf : List.of("conf/services.registry", "plugins/interactive/conf/interactive.efconf", "plugins/dcvsm/conf/dcvsm.efconf")) {
			Files.createDirectories(root.resolve(conf).getParent());
			// REPLACE_EXISTING lets hostOn run again on the same root without failing on files it
			// already copied.
			Files.copy(Path.of("stubs/ef-root").resolve(conf), root.resolve(conf), StandardCopyOption.REPLACE_EXISTING);
		}
		// Each setting becomes its own line after the admin line. For example, one
		// list-of-clusters setting gives two lines; with no settings the file is the admin line
		// followed by a blank line.
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\n" + String.join("\n", settings) + "\n");
		final Path clusters = root.resolve("plugins/dcvsm/conf/dcvsm.clusters.properties");
		// Defines only cluster local, with the same credentials smEndpoint gives the server. The
		// trailing empty string makes the file end in a newline.
		Files.writeString(clusters, String.join("\n", "DCVSM_CLUSTER_local_AUTH_ID=portal", "DCVSM_CLUSTER_local_AUTH_PASSWORD=secret",
				"DCVSM_CLUSTER_local_AUTH_ENDPOINT=" + authEndpoint, "DCVSM_CLUSTER_local_SESSION_MANAGER_ENDPOINT=" + smEndpoint, ""));
		// Owner read and write only. On file systems without POSIX attributes this call throws
		// UnsupportedOperationException.
		Files.setPosixFilePermissions(clusters, PosixFilePermissions.fromString("rw-------"));
		return new Host(root);
	}

	/**
	 * synchronized so that concurrent callers start the server once. Only the caller that sees
	 * smPort 0 starts it.
	 */
	private static synchronized String smEndpoint() throws Exception {
		if (smPort == 0) {
			// The client credentials file gets a unique name under target and holds the same id
			// and password that hostOn writes for local.
			final Path clients = Files.createTempFile(Files.createDirectories(Path.of("target")), "sm-clients", ".properties");
			Files.writeString(clients, "DCVSM_CLUSTER_local_AUTH_ID=portal\nDCVSM_CLUSTER_local_AUTH_PASSWORD=secret\n");
			smPort = freePort();
			authPort = freePort();
			// Sessions turn READY or DELETED 300 ms after each request, and the tests' 500 ms
			// sleeps wait that out.
			SessionManagerServer.main(new String[] {"--clients", clients.toString(), "--port", Integer.toString(smPort),
					"--auth-port", Integer.toString(authPort), "--ready-after", "300"});
		}
		return "http://127.0.0.1:" + smPort;
	}

	protected static int freePort() throws Exception {
		// Port 0 asks the system for any free port. The socket closes on return, leaving that
		// number for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs a scriptlet class (CLASS[.METHOD] and launcher arguments) as that user. */
	protected static Object run(final Host host, final String user, final String scriptlet, final String... params) throws Exception {
		// Puts the scriptlet name ahead of its arguments in one list; Host.Call takes it whole,
		// and its parameters build the user's environment.
		final List<String> call = new ArrayList<>(List.of(scriptlet));
		call.addAll(Arrays.asList(params));
		final Host.Call c = new Host.Call(call);
		return host.run(host.environment(user, c.parameters), c);
	}

	/** Runs a registered service as that user, with NAME=VALUE parameters. */
	protected static Element service(final Host host, final String user, final String uri, final String... params) {
		final Map<String, String> map = new LinkedHashMap<>();
		for (String p : params) {
			// Splits at the first =, so values may themselves contain =. A parameter without =
			// makes indexOf return -1 and substring throw. With a repeated name, the last value
			// wins.
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		return host.execute(user, uri, map);
	}

	/** A dcvsm session of alice submitted through the interactive SubmitSession; its spooler uri. */
	protected static String submit(final Host host, final String... params) throws Exception {
		// The default submit arguments come first and the caller's extras follow, for example a
		// storage root.
		final List<String> all = new ArrayList<>(List.of("interactiveClass=desktop", "delegate=dcvsm", "cluster=local", "name=work", "skipPrompt=true"));
		all.addAll(Arrays.asList(params));
		// The uri attribute of the returned element is the new session's spooler uri.
		return ((Element) run(host, "alice", "com.ef.interactive.scriptlets.SubmitSession", all.toArray(new String[0]))).getAttribute("uri");
	}

	/** Updates alice's sessions once the stand-in's sessions have changed state. */
	protected static void update(final Host host) throws Exception {
		// 500 ms is past the server's 300 ms delay, so UpdateSessions sees the changed state.
		Thread.sleep(500);
		run(host, "alice", "com.ef.interactive.scriptlets.UpdateSessions");
	}

	protected static String meta(final Host host, final String uri, final String key) {
		// Looks the spooler up as admin, the one user hostOn lists in EF_ADMIN_USERS.
		return host.spooler(uri, "admin").getMetadata(key);
	}
}
