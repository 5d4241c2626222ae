package com.raldanor.rest;

import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.io.TempDir;

/** A fresh EF_ROOT with the stand-in's registry, users and interactive settings, and a small grid. */
abstract class RestTestHost {

	@TempDir
	Path root;

	Host host() throws Exception {
		Files.createDirectories(root.resolve("plugins/interactive/conf"));
		Files.createDirectories(root.resolve("var/grid"));
		Files.createDirectories(root.resolve("conf"));
		for (String f : new String[] { "conf/services.registry", "conf/users", "plugins/interactive/conf/interactive.efconf" }) {
			Files.copy(Path.of("stubs/ef-root", f), root.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\nEF_RUNNING_ON_EC2=false\n");
		Files.writeString(root.resolve("var/grid/clusters.table"), "c1 slurm\n");
		Files.writeString(root.resolve("var/grid/hosts.table"), "node1 ok 8 0.50\nnode2 closed 4 0.00\n");
		Files.writeString(root.resolve("var/grid/queues.table"), "normal open 20\n");
		Files.writeString(root.resolve("var/grid/jobs.table"), "101 alice Running node1 normal - solve\n102 alice Pending - normal - mesh\n103 bob Running node1 normal - post\n");
		return new Host(root);
	}
}
