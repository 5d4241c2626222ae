/*
 * Base of the interactive tests. Each test gets a new EF_ROOT in a temporary folder, with the
 * registry and interactive settings copied from stubs/ef-root and an ef.conf that makes admin an
 * admin, followed by the test's own settings. Helpers run scriptlets, read session statuses and
 * end jobs.
 */
package com.ef.interactive;

import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A fresh EF_ROOT with the stand-in's registry and interactive settings; the jobs' processes end after each test. */
abstract class InteractiveTestHost {

	@TempDir
	Path root;

	Host host(final String... settings) throws Exception {
		Files.createDirectories(root.resolve("conf"));
		Files.createDirectories(root.resolve("plugins/interactive/conf"));
		// REPLACE_EXISTING lets a test call host() twice on the same root, as the limit test does.
		Files.copy(Path.of("stubs/ef-root/conf/services.registry"), root.resolve("conf/services.registry"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("stubs/ef-root/plugins/interactive/conf/interactive.efconf"), root.resolve("plugins/interactive/conf/interactive.efconf"),
				StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\n" + String.join("\n", settings) + "\n");
		return new Host(root);
	}

	static Object run(final Host host, final String user, final String scriptlet, final String... params) throws Exception {
		// The scriptlet name is qualified with the scriptlets package and followed by the params.
		// Host.Call parses them, and the environment is built from the call's parameters.
		final List<String> call = new ArrayList<>(List.of("com.ef.interactive.scriptlets." + scriptlet));
		call.addAll(Arrays.asList(params));
		final Host.Call c = new Host.Call(call);
		return host.run(host.environment(user, c.parameters), c);
	}

	static String status(final Host host, final String uri) {
		// Read as admin, so a session of any user can be looked up.
		return host.spooler(uri, "admin").getMetadata("INTERACTIVE_SESSION_STATUS");
	}

	/** Ends the process of the session's job and waits for it. */
	static void endJob(final Host host, final String uri) throws Exception {
		final SpoolerDetails s = host.spooler(uri, "admin");
		final ProcessHandle p = ProcessHandle.of(Long.parseLong(s.getMetadata("INTERACTIVE_SESSION_JOBID"))).orElseThrow();
		p.destroy();
		p.onExit().get();
	}

	@AfterEach
	void endJobs() throws Exception {
		// The local job manager keeps one file per job, named PID.job. Each still-running process
		// is destroyed so that no sleep outlives the test.
		final Path jobs = root.resolve("var/jobs/local");
		if (Files.exists(jobs)) {
			try (Stream<Path> files = Files.list(jobs)) {
				files.forEach(f -> ProcessHandle.of(Long.parseLong(f.getFileName().toString().replace(".job", ""))).ifPresent(ProcessHandle::destroy));
			}
		}
	}
}
