package com.raldanor.rest;

import com.raldanor.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.io.TempDir;

/**
 * A fresh EF_ROOT with the stand-in's registry, users, interactive and job-cache settings, and a small grid (the grid
 * back-end table); the job cache's database is on the Derby Network Server (127.0.0.1, port DERBY_PORT or 1527).
 */
abstract class RestTestHost {

	static final String DB_URL = "jdbc:derby://127.0.0.1:" + System.getenv().getOrDefault("DERBY_PORT", "1527") + "/resttest;create=true";

	@TempDir
	Path root;

	Host host() throws Exception {
		Files.createDirectories(root.resolve("plugins/interactive/conf"));
		Files.createDirectories(root.resolve("plugins/grid/conf"));
		Files.createDirectories(root.resolve("var/grid"));
		Files.createDirectories(root.resolve("conf"));
		for (String f : new String[] { "conf/services.registry", "conf/users", "plugins/interactive/conf/interactive.efconf",
				"plugins/grid/conf/jobcache.efconf" }) {
			Files.copy(Path.of("stubs/ef-root", f), root.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.writeString(root.resolve("conf/ef.conf"), "EF_ADMIN_USERS=admin\nEF_RUNNING_ON_EC2=true\nEF_DB_URL=" + DB_URL
				+ "\nEF_DB_DRIVER=\nEF_DB_USER_NAME=raldanor\nEF_DB_USER_PASSWORD=raldanor\n");
		Files.writeString(root.resolve("var/grid/jobs.table"), "cluster slurm c1 up\nhost slurm c1 node1 ok 8 0.50\nhost slurm c1 node2 closed 4 0.00\n"
				+ "queue slurm c1 normal 20 open\njob slurm c1 101 RUN alice normal node1\njob slurm c1 102 PEND alice normal -\n"
				+ "job slurm c1 103 RUN bob normal node1\n");
		return new Host(root);
	}
}
