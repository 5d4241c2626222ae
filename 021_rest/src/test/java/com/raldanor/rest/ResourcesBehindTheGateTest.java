/*
 * Drives grid, system and VDI operations through RestRunner against a Host built on a temporary
 * root by RestTestHost.host(), whose grid table lists one cluster, two hosts, one queue, jobs 101
 * and 102 for alice and job 103 for bob. Each test gets a new host in setUp, and tests that read
 * the job cache first empty its database and reload it through loadJobcache. The call helper turns
 * each response into one "status JSON" string, so assertions check status and body together with
 * exact text or a regular expression. Some tests also read jobs.table directly to see the grid
 * changes an operation made.
 */
package com.raldanor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.grid.jobcache.DatabaseManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.stubs.rest.RestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Each resource operation run in-process on the host stand-in, behind the licence check (which stays in force). */
class ResourcesBehindTheGateTest extends RestTestHost {

	/**
	 * Replaced before each test and shared by call, loadJobcache and the tests that create
	 * spoolers or sessions on the host directly.
	 */
	private Host host;

	@BeforeEach
	void setUp() throws Exception {
		// host() rewrites jobs.table rather than appending to it, so rows that an earlier test
		// added or edited are gone.
		host = host();
	}

	/** An empty job cache loaded from the grid table, as the scheduler's TriggerLoad does. */
	private void loadJobcache() throws Exception {
		// Deleting the tables first leaves the cache holding only what TriggerLoad reads from the
		// current jobs.table; the try block closes this connection before the load starts.
		try (DatabaseManager db = new DatabaseManager(DB_URL, "", "raldanor", "raldanor")) {
			db.deleteTables();
		}
		// Runs as admin with an empty environment map.
		host.run(host.environment("admin", Map.of()), new Host.Call(List.of("com.ef.grid.jobcache.scriptlets.TriggerLoad")));
	}

	/** "STATUS JSON" of the operation. */
	private String call(String user, String target, String... args) throws Exception {
		Response r = RestRunner.call(host, user, target, Arrays.asList(args));
		// The entity is serialized by a new Jackson ObjectMapper, so an empty list reads "200 []"
		// and an error entity reads "400 {...}" with its fields in order.
		return r.getStatus() + " " + new ObjectMapper().writeValueAsString(r.getEntity());
	}

	@Test
	void clustersHostsAndQueues() throws Exception {
		loadJobcache();
		assertEquals("200 [{\"id\":\"c1\",\"grid\":\"slurm\"}]", call("alice", "grid.GridService.clusters"));
		// node1 counts 2 jobs because 101 and 103 run there, while 102 is pending with host "-".
		assertTrue(call("alice", "grid.GridService.hosts", "slurm", "c1").matches("200 \\[\\{\"name\":\"node1\".*\"jobs\":2},\\{\"name\":\"node2\".*]"));
		// Traced from the row "host slurm c1 node2 closed 4 0.00": status, cpus and load come
		// straight from it, with load kept as the string "0.00", and no job names node2.
		assertEquals("200 {\"name\":\"node2\",\"status\":\"closed\",\"cpus\":4,\"load\":\"0.00\",\"jobs\":0}",
				call("alice", "grid.GridService.getHost", "slurm", "c1", "node2"));
		// All three jobs are in queue normal: 102 is PEND and 101 and 103 are RUN, which gives
		// pending 1 and running 2.
		assertEquals("200 [{\"name\":\"normal\",\"type\":\"slurm\",\"priority\":20,\"status\":\"open\",\"jobs\":3,\"pending\":1,\"running\":2,\"suspended\":0}]",
				call("alice", "grid.GridService.queues", "slurm", "c1"));
	}

	@Test
	void myJobsAllJobsAndJobsByHost() throws Exception {
		loadJobcache();
		String mine = call("alice", "grid.GridService.myJobs", "slurm", "c1");
		// alice sees her own 101 and 102 but not bob's 103; the returned string is passed as the
		// failure message.
		assertTrue(mine.contains("\"id\":\"101\"") && mine.contains("\"id\":\"102\"") && !mine.contains("\"id\":\"103\""), mine);
		assertTrue(call("alice", "grid.GridService.allJobs", "slurm", "c1").contains("\"id\":\"103\""));
		String node1 = call("alice", "grid.GridService.jobsByHost", "slurm", "c1", "node1");
		// In the table 102 has host "-", so node1 lists 103 but not 102.
		assertTrue(node1.contains("\"id\":\"103\"") && !node1.contains("\"id\":\"102\""), node1);
	}

	@Test
	void jobsBySpoolerAndJobInfo() throws Exception {
		String spooler = host.newSpooler("alice", "data").getUri();
		// APPEND keeps the rows host() wrote, and the new DONE job carries the spooler URI minus
		// its first ten characters as its last field.
		Files.writeString(root.resolve("var/grid/jobs.table"), "job slurm c1 104 DONE alice normal node2 " + spooler.substring(10) + "\n",
				java.nio.file.StandardOpenOption.APPEND);
		assertTrue(call("alice", "grid.GridService.jobsBySpooler", "slurm", "c1", spooler).matches("200 \\[\\{\"id\":\"104\".*]"));
		assertTrue(call("alice", "grid.GridService.jobInfo", "slurm", "c1", "101").startsWith("200 {\"id\":\"101\""));
		// An unknown job id gives status 400 with an error of type service whose service field is
		// null.
		assertEquals("400 {\"service\":null,\"title\":\"Job info error\",\"message\":\"Job (9) is not found\",\"type\":\"service\"}",
				call("alice", "grid.GridService.jobInfo", "slurm", "c1", "9"));
	}

	@Test
	void cancelSuspendAndResumeTheCallersJobs() throws Exception {
		assertTrue(call("alice", "grid.GridService.suspendJob", "slurm", "c1", "101").contains("Job suspended successfully."));
		assertTrue(call("alice", "grid.GridService.resumeJob", "slurm", "c1", "101").contains("Job resumed successfully."));
		assertTrue(call("alice", "grid.GridService.cancelJob", "slurm", "c1", "102").contains("Job canceled successfully."));
		// Job 103 belongs to bob, so alice's cancel is refused with 400.
		assertTrue(call("alice", "grid.GridService.cancelJob", "slurm", "c1", "103").startsWith("400 "));
		// After suspend and resume, 101 is back to RUN, and the row for 102 that follows it now
		// reads EXIT.
		assertTrue(Files.readString(root.resolve("var/grid/jobs.table")).contains("job slurm c1 101 RUN alice normal node1\njob slurm c1 102 EXIT"));
	}

	@Test
	void servicesServiceAndSubmitService() throws Exception {
		assertTrue(call("alice", "system.SystemService.services", "grid").contains("{\"uri\":\"//com.raldanor.grid/list.hosts\",\"name\":\"list.hosts\"}"));
		// With "-" as the second argument the service comes back with a null acl, while the same
		// call with "admin" below gives 401.
		assertEquals("200 {\"uri\":\"//com.raldanor.grid/job.info\",\"name\":\"job.info\",\"kind\":\"scriptlet\",\"acl\":null}",
				call("alice", "system.SystemService.getService", "//com.raldanor.grid/job.info", "-"));
		assertTrue(call("alice", "system.SystemService.getService", "//com.raldanor.grid/job.info", "admin").startsWith("401 "));
		String submitted = call("alice", "system.SystemService.submitService", "{\"service\":\"//com.raldanor.grid/jobcache.job.info\",\"parameters\":{\"grid\":\"slurm\",\"jobid\":\"103\"}}");
		// The submitted service's output is XML inside a JSON string, hence the escaped quotes,
		// and only the requested job 103 appears in it.
		assertTrue(submitted.contains("grid:job id=\\\"103\\\"") && !submitted.contains("101"), submitted);
	}

	@Test
	void spoolersUploadFilesAndDelete() throws Exception {
		String spooler = host.newSpooler("alice", "data").getUri();
		// Five bytes, checked below as the size "5".
		Path file = Files.writeString(root.resolve("notes.txt"), "hello");
		assertTrue(call("alice", "system.SystemService.spoolers").contains("\"uri\":\"" + spooler + "\""));
		assertEquals("200 {\"title\":\"System Service\",\"message\":\"File notes.txt uploaded.\"}", call("alice", "system.SystemService.uploadFile", spooler, file.toString()));
		assertTrue(call("alice", "system.SystemService.spoolerFiles", spooler, "true").matches("200 \\[\\{\"modified\":.*,\"name\":\"notes.txt\",\"size\":\"5\"}]"));
		// bob may not delete alice's spooler; alice can, and afterwards her spooler list is empty.
		assertTrue(call("bob", "system.SystemService.deleteSpooler", spooler).startsWith("400 "));
		assertTrue(call("alice", "system.SystemService.deleteSpooler", spooler).contains("Operation completed successfully."));
		assertEquals("200 []", call("alice", "system.SystemService.spoolers"));
	}

	@Test
	void sessionsInfoConnectAndClose() throws Exception {
		// Submitted on the host rather than through REST: the command writes a connection file
		// into the session directory and then sleeps 60 seconds, so the session stays running
		// while the REST calls below run.
		Element session = (Element) host.execute("alice", "//com.raldanor.interactive/submit.session", Map.of("interactiveClass", "desktop",
				"name", "desk", "remote", "dcv", "command", "printf 'host=127.0.0.1\\n' > \"$INTERACTIVE_SESSION_DIR/.connection-file.dcv\"; sleep 60"))
				.getFirstChild();
		String uri = session.getAttribute("uri");
		try {
			// Gives the submitted command half a second before the session is queried.
			Thread.sleep(500);
			assertTrue(call("alice", "vdi.VdiService.sessions", "-", "-").contains("\"uri\":\"" + uri + "\",\"name\":\"desk\""));
			assertEquals("200 []", call("alice", "vdi.VdiService.sessions", "Closed", "-"));
			// Only admin is listed in EF_ADMIN_USERS, so allSessions fails for alice and succeeds
			// for admin.
			assertTrue(call("alice", "vdi.VdiService.allSessions", "-", "-").startsWith("400 "));
			assertTrue(call("admin", "vdi.VdiService.allSessions", "-", "-").contains("\"owner\":\"alice\""));
			assertTrue(call("alice", "vdi.VdiService.sessionInfo", uri).matches("200 \\{\"uri\":\".*\",\"status\":\"Running\".*\"remote\":\"dcv\".*"));
			// The connection file's text comes back inside ef:output, with its newline escaped as
			// \n by the JSON encoding.
			assertTrue(call("alice", "vdi.VdiService.connect", uri, "DCV").contains("<ef:output>host=127.0.0.1\\n</ef:output>"));
			assertTrue(call("alice", "vdi.VdiService.closeSession", uri).contains("Session closed successfully."));
			assertFalse(call("alice", "vdi.VdiService.sessionInfo", uri).contains("\"status\":\"Running\""));
		} finally {
			SpoolerDetails s = host.spooler(uri, "alice");
			// The job id metadata is read as a process id and that process is destroyed in
			// finally, so the 60-second sleep ends even when an assertion fails; ifPresent skips a
			// process that has already exited.
			ProcessHandle.of(Long.parseLong(s.getMetadata("INTERACTIVE_SESSION_JOBID"))).ifPresent(ProcessHandle::destroy);
		}
	}
}
