/*
 * Runs the job-cache scriptlets end to end and checks what they return, print or store. Each test
 * gets a fresh EF root, a jobs.table that the grid back-end answers from, and empty job cache
 * tables; setUp drops the tables because the Derby database outlives tests and runs. Tests change
 * the back-end's state by rewriting that table (table, edit) and run scriptlets as a chosen user
 * through run, which returns the scriptlet's result or, if it returns null, what it printed. ids
 * and status read job ids and ef statuses out of the returned GridML with regular expressions, and
 * jobsWithSpooler and spooler metadata check what was stored.
 */
package com.ef.grid.jobcache.scriptlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.VersionException;
import com.ef.grid.jobcache.data.VersionMapper;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The job-cache jobs, run as the launcher runs them: through the host stand-in of a fresh EF_ROOT with the grid
 * plug-in's settings and services, the grid back-end stand-in answering from a table the test writes, and the job
 * cache on the Derby Network Server of stubs/bin/derby-server (127.0.0.1, port DERBY_PORT or 1527).
 */
class JobcacheScriptletsTest {

	/**
	 * create=true makes Derby create the database on first connection; the Host reads this URL
	 * from ef.conf and the tests also open it directly.
	 */
	private static final String URL = "jdbc:derby://127.0.0.1:" + System.getenv().getOrDefault("DERBY_PORT", "1527")
			+ "/jobcachetest;create=true";
	/**
	 * Each line starts with its kind; cluster lines end with a state that one test flips from up
	 * to down, and queue lines give name, priority and status.
	 */
	private static final String CLUSTERS = "cluster lsf c1 up\ncluster slurm s1 up\n"
			+ "queue lsf c1 normal 30 Open:Active\nqueue lsf c1 short 40 Open:Active\nqueue slurm s1 batch 10 UP\n";
	/**
	 * Job lines give grid, cluster, id, grid status, owner, queue and host: c1 holds 101 and 103
	 * running and 102 pending, s1 holds 7.
	 */
	private static final String JOBS = "job lsf c1 101 RUN alice normal node01\njob lsf c1 102 PEND bob normal -\n"
			+ "job lsf c1 103 RUN alice short node02\njob slurm s1 7 RUN carol batch n7\n";

	@TempDir
	Path root;

	private Host host;

	@BeforeEach
	void setUp() throws Exception {
		Files.createDirectories(root.resolve("conf"));
		Files.createDirectories(root.resolve("plugins/grid/conf"));
		Files.createDirectories(root.resolve("var/grid"));
		// EF_DB_DRIVER is left empty.
		Files.writeString(root.resolve("conf/ef.conf"),
				"EF_DB_URL=" + URL + "\nEF_DB_DRIVER=\nEF_DB_USER_NAME=raldanor\nEF_DB_USER_PASSWORD=raldanor\n");
		Files.copy(Path.of("stubs/ef-root/conf/services.registry"), root.resolve("conf/services.registry"));
		Files.copy(Path.of("stubs/ef-root/plugins/grid/conf/jobcache.efconf"), root.resolve("plugins/grid/conf/jobcache.efconf"));
		table(JOBS);
		host = new Host(root);
		// Constructing the manager first creates any missing tables, so dropping them works on a
		// fresh or a used database; the next opening then creates them empty with the current
		// version.
		try (DatabaseManager db = new DatabaseManager(URL, "", "raldanor", "raldanor")) {
			db.deleteTables();
		}
	}

	private void table(final String jobs) throws Exception {
		// Rewrites the whole file: the clusters and queues always, then the given job lines.
		Files.writeString(root.resolve("var/grid/jobs.table"), CLUSTERS + jobs);
	}

	private void edit(final String regex, final String replacement) throws Exception {
		final Path table = root.resolve("var/grid/jobs.table");
		// (?m) lets ^ match at every line start, so a pattern can target one line; $1 in a
		// replacement keeps a captured group.
		Files.writeString(table, Files.readString(table).replaceAll("(?m)" + regex, replacement));
	}

	/** A scriptlet call: CLASS (of this package) [NAME=VALUE | --arg VALUE]...; the result, or what it printed. */
	private Object run(final String user, final String scriptlet, final String... tokens) throws Exception {
		// Scriptlet names are resolved in this test's package.
		final List<String> call = new ArrayList<>(List.of(getClass().getPackageName() + "." + scriptlet));
		call.addAll(Arrays.asList(tokens));
		final Host.Call c = new Host.Call(call);
		// Some scriptlets print instead of returning, so System.out is swapped for a buffer and
		// restored in finally even when the call throws.
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			final Object result = host.run(host.environment(user, c.parameters), c);
			return result != null ? result : printed.toString();
		} finally {
			System.setOut(out);
		}
	}

	private String listJobs(final String... tokens) throws Exception {
		// Every listing runs as alice on grid lsf, cluster c1, before the extra tokens.
		final List<String> call = new ArrayList<>(List.of("grid=lsf", "cluster=c1"));
		call.addAll(Arrays.asList(tokens));
		return (String) run("alice", "ListJobs", call.toArray(new String[0]));
	}

	/** The job ids of a job list, in order. */
	private static List<String> ids(final String gridml) {
		final Matcher m = Pattern.compile("<grid:job id=\"([^\"]+)\"").matcher(gridml);
		final List<String> ids = new ArrayList<>();
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/** The ef status of that job in a job list. */
	private static String status(final String gridml, final String id) {
		// Without DOTALL, . stops at line ends, so this takes the first ef attribute after the job
		// tag on the same line; null when there is none.
		final Matcher m = Pattern.compile("<grid:job id=\"" + id + "\".*?ef=\"(\\w+)\"").matcher(gridml);
		return m.find() ? m.group(1) : null;
	}

	private List<String> jobsWithSpooler(final String uri) throws Exception {
		// A separate manager on the same database, closed again before returning.
		try (JobcacheManager jobcache = new JobcacheManager(URL, "", "raldanor", "raldanor")) {
			return jobcache.getJobsWithSpooler(uri).stream().map(Job::getId).collect(Collectors.toList());
		}
	}

	private SpoolerDetails spooler(final String owner) {
		return host.newSpooler(owner, "data");
	}

	@Test
	void listJobsByUserHostAndAllWithUpdateIdsAcrossTwoCalls() throws Exception {
		// TriggerLoad as root fills the cache from the back-end before any listing.
		run("root", "TriggerLoad");
		final String all = listJobs();
		assertTrue(all.startsWith("<grid:job-list type=\"lsf\" cluster=\"c1\""), all);
		assertEquals(List.of("101", "102", "103"), ids(all));
		// alice owns 101 and 103; host node01 runs only 101.
		assertEquals(List.of("101", "103"), ids(listJobs("user=alice")));
		assertEquals(List.of("101"), ids(listJobs("host=node01")));
		// Without a cluster parameter, the slurm listing still finds carol's job 7.
		assertEquals(List.of("7"), ids((String) run("carol", "ListJobs", "grid=slurm", "user=carol")));

		// 104 and 105 are in the table but not in the cache until updateIds, a newline-separated
		// list, asks ListJobs to fetch them.
		table(JOBS + "job lsf c1 104 PEND bob short -\njob lsf c1 105 PEND bob short -\n");
		final String first = listJobs("user=bob", "updateIds=104\n105");
		assertEquals(List.of("102", "104", "105"), ids(first));
		// The ids are kept in the caller's session as grid:cluster:id lines, e.g. lsf:c1:104.
		assertEquals("lsf:c1:104\nlsf:c1:105", host.sessionMap("alice").get("GRID_JOBCACHE_SESSION_UPDATE_IDS"));
		edit("^(job lsf c1 10[45]) PEND", "$1 RUN");
		// This second call passes no updateIds, yet it shows both jobs as Running and clears the
		// session entry.
		final String second = listJobs("user=bob");
		assertEquals("Running", status(second, "104"));
		assertEquals("Running", status(second, "105"));
		assertNull(host.sessionMap("alice").get("GRID_JOBCACHE_SESSION_UPDATE_IDS"));
	}

	@Test
	void jobInfoUpdatesTheJobAndShowsItsSpoolerToTheOwner() throws Exception {
		final SpoolerDetails spooler = spooler("alice");
		// Ties 101 to the spooler before the back-end marks it done.
		run("alice", "AddOrUpdateJobs", "jobids=101", "spoolerUri=" + spooler.getUri(), "grid=lsf", "cluster=c1");
		edit("^job lsf c1 101 RUN", "job lsf c1 101 DONE");
		final String owner = (String) run("alice", "JobInfo", "jobid=101", "grid=lsf", "cluster=c1");
		assertEquals(List.of("101"), ids(owner));
		assertEquals("Done", status(owner, "101"));
		// Only the owner gets the compact show-spooler element, placed just before the closing
		// tag.
		assertTrue(owner.contains("<ef:show-spooler uri=\"" + spooler.getUri() + "\" compact=\"true\" />\n</grid:job-list>"), owner);
		assertFalse(((String) run("bob", "JobInfo", "jobid=101", "grid=lsf", "cluster=c1")).contains("show-spooler"));
		// through the registry, as the portal runs it: GridML with the job and its spooler, not text
		final Element result = host.execute("alice", "//com.raldanor.grid/job.info", Map.of("jobid", "101", "grid", "lsf", "cluster", "c1"));
		final Element shown = (Element) result.getElementsByTagNameNS(Host.NS, "show-spooler").item(0);
		assertEquals(spooler.getUri(), shown.getAttribute("uri"));
		assertEquals("job-list", shown.getParentNode().getLocalName());
		// An unknown job, asked for without a cluster, is an EFErrorException naming the id.
		final EFErrorException e = assertThrows(EFErrorException.class, () -> run("bob", "JobInfo", "jobid=999", "grid=lsf"));
		assertEquals("Job (999) is not found", e.getMessage());
	}

	@Test
	void listQueuesTakesTheCountsOfTheCache() throws Exception {
		run("root", "TriggerLoad");
		edit("^job lsf c1 102 PEND", "job lsf c1 102 RUN"); // the back-end counts it running, the cache pending
		// The cache still holds 102 as pending, so normal counts 2 jobs with 1 pending and 1
		// running even though the back-end now runs 102.
		final String queues = (String) run("alice", "ListQueues", "grid=lsf", "cluster=c1");
		assertTrue(queues.contains("<grid:queue name=\"normal\" type=\"lsf\">"), queues);
		// Whitespace is removed so indentation in the output cannot break the match.
		assertTrue(queues.replaceAll("\\s", "").contains("<grid:queuename=\"normal\"type=\"lsf\"><grid:priority>30</grid:priority>"
				+ "<grid:status>Open:Active</grid:status><grid:jobs>2</grid:jobs><grid:job-pending>1</grid:job-pending>"
				+ "<grid:job-running>1</grid:job-running>"), queues);
		// short holds only 103, running: 1 job, 0 pending, 1 running.
		assertTrue(queues.replaceAll("\\s", "").contains("<grid:jobs>1</grid:jobs><grid:job-pending>0</grid:job-pending>"
				+ "<grid:job-running>1</grid:job-running>"), queues);
	}

	@Test
	void spoolerJobsCachesTheSpoolersJobsAndItsStatus() throws Exception {
		final SpoolerDetails spooler = spooler("alice");
		// The extra last field puts the spooler's path on jobs 104 and 105.
		table(JOBS + "job lsf c1 104 PEND alice short - " + spooler.getPath() + "\njob lsf c1 105 RUN alice normal n3 "
				+ spooler.getPath() + "\n");
		// SpoolerJobs finds the jobs by spooler directory and caches them with the spooler's URI.
		final String jobs = (String) run("alice", "SpoolerJobs", "spoolerdir=" + spooler.getPath(), "grid=lsf", "cluster=c1");
		assertEquals(List.of("104", "105"), ids(jobs));
		assertEquals(List.of("104", "105"), jobsWithSpooler(spooler.getUri()));
		// refresh re-reads the metadata the scriptlet wrote.
		spooler.refresh();
		assertEquals("true", spooler.getMetadata("EF_SPOOLER_REQUIRE_STATUS"));
		// 104 pending then 105 running gives Unknown to Waiting to Processing.
		assertEquals("Processing", run("alice", "SpoolerStatus", "spoolerUri=" + spooler.getUri()));
		// A new spooler with no cached jobs answers No_jobs.
		assertEquals("No_jobs", run("alice", "SpoolerStatus", "spoolerUri=" + spooler("alice").getUri()));
	}

	@Test
	void addOrUpdateJobsTiesTheSubmittedJobsToTheSpooler() throws Exception {
		final SpoolerDetails spooler = spooler("bob");
		// 102 pending then 103 running: Waiting then Processing, which the spooler status records.
		run("bob", "AddOrUpdateJobs", "jobids=102\n103", "spoolerUri=" + spooler.getUri(), "grid=lsf", "cluster=c1");
		assertEquals(List.of("102", "103"), jobsWithSpooler(spooler.getUri()));
		spooler.refresh();
		assertEquals("true", spooler.getMetadata("GRID_JOBCACHE_SPOOLER_HAS_JOBS"));
		assertEquals("Processing", spooler.getMetadata("EF_SPOOLER_STATUS"));
	}

	@Test
	void removeSpoolerFromJobsClearsTheReference() throws Exception {
		final SpoolerDetails spooler = spooler("alice");
		run("alice", "AddOrUpdateJobs", "jobids=101", "spoolerUri=" + spooler.getUri(), "grid=lsf", "cluster=c1");
		// --arg passes the URI as a positional argument.
		run("alice", "RemoveSpoolerFromJobs", "--arg", spooler.getUri());
		assertEquals(List.of(), jobsWithSpooler(spooler.getUri()));
		// The job stays in the cache; only its spooler link is gone.
		assertEquals(List.of("101"), ids(listJobs()));
	}

	@Test
	void triggerLoadShowsJobsDoneInTheTableAndForgottenJobsAsDone() throws Exception {
		run("root", "TriggerLoad");
		assertEquals("Running", status(listJobs(), "101"));
		edit("^job lsf c1 101 RUN", "job lsf c1 101 DONE");
		edit("^job lsf c1 103 .*\n", "");
		// With 103 gone from the table and the timeout at 0, the load shows it as done straight
		// away; 101 is done by the table and 102 stays pending.
		run("root", "TriggerLoad", "GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES=0");
		final String jobs = listJobs();
		assertEquals("Done", status(jobs, "101"));
		assertEquals("Pending", status(jobs, "102"));
		// A forced DONE status appears from a job that left the table.
		assertTrue(jobs.contains("<grid:status grid=\"DONE\" ef=\"Done\" forced=\"true\">DONE</grid:status>"), jobs);
		assertEquals("Done", status(jobs, "103"));
	}

	@Test
	void triggerCleanDropsReferencesToMissingSpoolersThenOldJobs() throws Exception {
		final SpoolerDetails gone = spooler("alice"), kept = spooler("bob");
		run("alice", "AddOrUpdateJobs", "jobids=101", "spoolerUri=" + gone.getUri(), "grid=lsf", "cluster=c1");
		run("bob", "AddOrUpdateJobs", "jobids=102", "spoolerUri=" + kept.getUri(), "grid=lsf", "cluster=c1");
		run("root", "TriggerLoad");
		// With the spooler directory deleted and the destroy timeout at 0, TriggerClean drops 101
		// and 103 and keeps 102, whose spooler still exists.
		FileUtils.deleteDirectory(Path.of(gone.getPath()).toFile());
		run("root", "TriggerClean", "GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES=0");
		assertEquals(List.of("102"), ids(listJobs()));
	}

	@Test
	void triggerSpoolerStatusUpdatesTheStatusFromTheCache() throws Exception {
		final SpoolerDetails spooler = spooler("alice");
		run("alice", "AddOrUpdateJobs", "jobids=101", "spoolerUri=" + spooler.getUri(), "grid=lsf", "cluster=c1");
		edit("^job lsf c1 101 RUN", "job lsf c1 101 DONE");
		run("root", "TriggerLoad");
		spooler.refresh();
		// TriggerLoad updated the job, but the spooler keeps Processing until TriggerSpoolerStatus
		// recomputes it; one Done job gives Completed.
		assertEquals("Processing", spooler.getMetadata("EF_SPOOLER_STATUS"));
		run("root", "TriggerSpoolerStatus");
		spooler.refresh();
		assertEquals("Completed", spooler.getMetadata("EF_SPOOLER_STATUS"));
	}

	@Test
	void aGridErrorIsStoredThenRaisedByListJobsAndHoldsJobInfoBackUntilItsTimeout() throws Exception {
		run("root", "TriggerLoad");
		// With the cluster down, the second load stores a grid error for lsf and c1.
		edit("^cluster lsf c1 up", "cluster lsf c1 down");
		run("root", "TriggerLoad");
		assertTrue(((String) run("admin", "JobcacheDump", "--arg", "griderrors"))
				.contains("grid error ( grid(lsf), cluster(c1), error(Grid error: Cluster (c1) of grid (lsf) is down)"));
		// ListJobs raises the stored error's message instead of listing.
		EFErrorException e = assertThrows(EFErrorException.class, () -> listJobs());
		assertEquals("Cluster (c1) of grid (lsf) is down", e.getMessage());

		// The cluster is up again, but the stored error stays valid, so JobInfo still fails with
		// title Grid error until the timeout; with timeout 0 it reaches the back-end and the
		// listing works again.
		edit("^cluster lsf c1 down", "cluster lsf c1 up");
		e = assertThrows(EFErrorException.class, () -> run("alice", "JobInfo", "jobid=101", "grid=lsf", "cluster=c1"));
		assertEquals("Grid error", e.getTitle());
		run("alice", "JobInfo", "jobid=101", "grid=lsf", "cluster=c1", "GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS=0");
		assertEquals(List.of("101", "102", "103"), ids(listJobs()));
	}

	@Test
	void adminCommandsShowCleanAndDeleteTheCache() throws Exception {
		run("root", "TriggerLoad");
		// After a load the stored version equals the required one.
		assertEquals("Current version (required): 1.0\nStored version (in use): 1.0", run("admin", "JobcacheVersion"));
		// The table name is given in upper case here and lower case below; the dump accepts both.
		final String dump = (String) run("admin", "JobcacheDump", "--arg", "JOBS", "--arg", "all");
		assertTrue(dump.startsWith("All jobs in cache") && dump.contains("job ( id(7), cluster(s1), jobManager(slurm)"), dump);
		// 101 is removed, and the missing 999 is reported at the end of the output.
		assertTrue(((String) run("admin", "JobcacheClean", "jobid=101\n999", "grid=lsf", "cluster=c1"))
				.endsWith("No such job id(999) jobManager(lsf) clusterId(c1) )"));
		assertEquals(List.of("102", "103"), ids(listJobs()));
		// The remaining jobs 102 and 103 have no spooler, so this empties the cache.
		run("admin", "JobcacheClean", "--arg", "jobs", "--arg", "nospooler");
		assertEquals("Job cache is empty", run("admin", "JobcacheDump", "--arg", "jobs", "--arg", "all"));
		assertEquals("Job cache tables deleted successfully", run("admin", "JobcacheDelete"));
	}

	@Test
	void anOldSchemaIsRefused() throws Exception {
		// The anonymous subclass's initializer runs after the superclass constructor has opened
		// the session and created the tables, so it can overwrite the stored version through the
		// protected getMapper and commit it with getSession.
		try (DatabaseManager db = new DatabaseManager(URL, "", "raldanor", "raldanor") {
			{
				((VersionMapper) getMapper(DatabaseTable.VERSION_TABLE)).updateVersion("0.9");
				getSession().commit();
			}
		}) {
			assertEquals("0.9", db.getStoredVersion());
		}
		// Opening the cache with the older stored version is refused with a VersionException.
		final VersionException e = assertThrows(VersionException.class, () -> new JobcacheManager(URL, "", "raldanor", "raldanor"));
		assertTrue(e.getMessage().startsWith("Old job cache version (0.9) detected"), e.getMessage());
	}
}
