/*
 * Tests the GridML job and queue parsers on fixed strings, and the composite status of a spooler's
 * jobs. The job list holds one running job and one array element, separated by a comment and
 * whitespace, and a separate ef:error document stands for a failing back-end. JobParser is checked
 * three ways, parsing a string while returning the root tag, parsing below a DOM element, and
 * parseAsDOM, and setStatus is checked rewriting a job's stored GridML. QueueParser is checked on
 * counts, a marshal round trip and the error case. A parameterized table traces job status
 * sequences through CompositeJobStatusEvaluator.
 */
package com.ef.grid.jobcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ef.EfUtils;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** JobParser and QueueParser on GridML as grid plug-ins write it, and the composite status of a spooler's jobs. */
class JobcacheParsersTest {

	/**
	 * The root tag must come back verbatim, attribute order included.
	 */
	private static final String JOB_LIST_TAG = "<grid:job-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\" type=\"lsf\" cluster=\"c1\">";
	/**
	 * The &amp; entity checks that each job's GridML is kept as the exact source text rather than
	 * written out again.
	 */
	private static final String RUNNING = "<grid:job id=\"4711\" type=\"lsf\">\n"
			+ "    <grid:name>cfd &amp; mesh</grid:name><grid:owner>alice</grid:owner><grid:queue>normal</grid:queue>\n"
			+ "    <grid:submission-time year=\"2024\" month=\"05\" day=\"01\" hour=\"10\" minute=\"00\">2024-05-01T10:00:00</grid:submission-time>\n"
			+ "    <grid:execution-host>node01</grid:execution-host><grid:reasons><grid:reason>-</grid:reason></grid:reasons>\n"
			+ "    <grid:status grid=\"RUN\" ef=\"Running\">RUN</grid:status>\n  </grid:job>";
	/**
	 * An array element: its id carries the index, and array-id and index are attributes; it has no
	 * execution-host.
	 */
	private static final String ARRAY_ELEMENT = "<grid:job id=\"4712[3]\" type=\"lsf\" array-id=\"4712\" index=\"3\">"
			+ "<grid:owner>bob</grid:owner><grid:queue>short</grid:queue><grid:status grid=\"PSUSP\" ef=\"Suspended\">PSUSP</grid:status></grid:job>";
	/**
	 * The comment and whitespace between jobs must become neither a job nor part of a job's
	 * GridML.
	 */
	private static final String GRIDML = "<?xml version=\"1.0\"?>\n" + JOB_LIST_TAG + "\n  <!-- 2 jobs -->\n  " + RUNNING
			+ "\n  " + ARRAY_ELEMENT + "\n</grid:job-list>\n";
	private static final String ERROR = "<ef:error xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:title>LSF error</ef:title>"
			+ "<ef:message>LIM is down; try later</ef:message></ef:error>";

	@Test
	void jobParserKeepsEachJobAndItsExactGridML() throws Exception {
		final StringBuilder root = new StringBuilder();
		final List<Job> jobs = JobParser.parse(GRIDML, root);
		assertEquals(JOB_LIST_TAG, root.toString());
		assertEquals(2, jobs.size());
		final Job job = jobs.get(0), element = jobs.get(1);
		// Cluster and job manager come from the list's attributes, the status is the ef attribute
		// (Running, not RUN), and a job outside an array has array id "".
		assertEquals(Arrays.asList("4711", "c1", "lsf", "Running", "alice", "normal", "node01", ""), Arrays.asList(job.getId(),
				job.getClusterId(), job.getJobManager(), job.getStatus(), job.getOwner(), job.getQueue(), job.getHost(), job.getArrayId()));
		assertEquals(RUNNING, job.getGridML());
		// Index 3 is read from the index attribute; a missing execution-host gives host "".
		assertEquals(Arrays.asList("4712", "3", "Suspended", ""), Arrays.asList(element.getArrayId(), "" + element.getIndex(),
				element.getStatus(), element.getHost()));
		assertEquals(ARRAY_ELEMENT, element.getGridML());

		// substring from the first newline drops the XML declaration, which cannot sit inside
		// another element, before the list is wrapped in ef:result.
		final Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<ef:result xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">"
						+ GRIDML.substring(GRIDML.indexOf('\n')) + "</ef:result>")));
		assertEquals(List.of("4711", "4712[3]"), JobParser.parse(doc.getDocumentElement()).stream().map(Job::getId).collect(Collectors.toList()));
		final StringBuilder domRoot = new StringBuilder();
		assertEquals(List.of("4711", "4712[3]"), JobParser.parseAsDOM(doc, domRoot).stream().map(Job::getId)
				.collect(Collectors.toList()));
		// The DOM route writes the root tag out again, so its attributes need not keep the source
		// order (cluster before type here).
		assertEquals("<grid:job-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\" cluster=\"c1\" type=\"lsf\">", domRoot.toString());
		// An empty, self-closing list gives an empty list, not null.
		assertEquals(List.of(), JobParser.parse("<grid:job-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\" type=\"lsf\"/>"));

		final GridParseErrorException e = assertThrows(GridParseErrorException.class, () -> JobParser.parse(ERROR));
		// The error's toString joins title and message with ": ".
		assertEquals("LSF error: LIM is down; try later", e.getEFError().toString());
	}

	@Test
	void setStatusRewritesTheStatusElementAndMarksItForced() throws Exception {
		final Job job = JobParser.parse(GRIDML).get(0);
		// Done turns both the grid attribute and the element text from RUN to DONE, sets ef to
		// Done and adds forced="true" after ef.
		JobParser.setStatus(job, EfUtils.JobStatus.Done.name());
		assertEquals("Done", job.getStatus());
		assertEquals(RUNNING.replace("<grid:status grid=\"RUN\" ef=\"Running\">RUN<",
				"<grid:status grid=\"DONE\" ef=\"Done\" forced=\"true\">DONE<"), job.getGridML());
		final Job element = JobParser.parse(GRIDML).get(1);
		// Setting the status the element already has still rewrites the grid value, here PSUSP to
		// USUSP, and marks it forced.
		JobParser.setStatus(element, "Suspended");
		assertEquals(ARRAY_ELEMENT.replace("ef=\"Suspended\">", "ef=\"Suspended\" forced=\"true\">").replace("PSUSP", "USUSP"),
				element.getGridML());
		// A self-closing status element stays self-closing, and a second identical setStatus adds
		// forced only once.
		final Job selfClosing = JobParser.parse(GRIDML.replace("\">RUN</grid:status>", "\"/>")).get(0);
		JobParser.setStatus(selfClosing, "Suspended");
		JobParser.setStatus(selfClosing, "Suspended");
		assertEquals(RUNNING.replace("<grid:status grid=\"RUN\" ef=\"Running\">RUN</grid:status>",
				"<grid:status grid=\"USUSP\" ef=\"Suspended\" forced=\"true\"/>"), selfClosing.getGridML());
	}

	@Test
	void queueParserReadsTheQueuesOrTheError() throws Exception {
		// The queue list is found inside the ef:output wrapper.
		final QueueList queues = QueueParser.parse("<ef:output xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\">"
				+ "<grid:queue-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\" type=\"lsf\" cluster=\"c1\">"
				+ "<grid:queue name=\"normal\" type=\"lsf\"><grid:priority>30</grid:priority><grid:status>Open:Active</grid:status>"
				+ "<grid:max-jobs>-</grid:max-jobs><grid:jobs>5</grid:jobs><grid:job-pending>2</grid:job-pending>"
				+ "<grid:job-running>2</grid:job-running><grid:job-suspended>1</grid:job-suspended></grid:queue>"
				+ "<grid:queue name=\"short\" type=\"lsf\"><grid:priority>40</grid:priority><grid:status>Closed:Inact</grid:status></grid:queue>"
				+ "</grid:queue-list></ef:output>");
		assertEquals("lsf", queues.getJobManager());
		final Queue normal = queues.getQueues().get(0), closed = queues.getQueues().get(1);
		// The counts are parsed to ints while the priority stays the string "30".
		assertEquals(Arrays.asList("normal", "30", "Open:Active", 5, 2, 2, 1), Arrays.asList(normal.getName(), normal.getPriority(),
				normal.getStatus(), normal.getJobsTotal(), normal.getJobsPending(), normal.getJobsRunning(), normal.getJobsSuspended()));
		// A queue without count elements reports 0 jobs.
		assertEquals(Arrays.asList("short", "Closed:Inact", 0), Arrays.asList(closed.getName(), closed.getStatus(), closed.getJobsTotal()));
		// Marshalling then parsing again keeps both queues.
		assertEquals(2, QueueParser.parse(QueueParser.marshal(queues)).getQueues().size());
		// A document without a queue list gives null, unlike the job parser's empty list.
		assertNull(QueueParser.parse("<grid:cluster-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\"/>"));
		assertEquals("LSF error", assertThrows(GridParseErrorException.class, () -> QueueParser.parse(ERROR)).getEFError().toException().getTitle());
	}

	/**
	 * Each row lists statuses in job order, the expected composite and whether it is final; for
	 * example Pending Done goes Unknown to Waiting to Processing, and Exit Running Done goes
	 * Failed to Processing_with_failed and stays there.
	 */
	@ParameterizedTest
	@CsvSource({
		"'', Unknown, false", "Done Done, Completed, true", "Done Exit, Failed, true", "Expired, Failed, true",
		"Pending Pending, Waiting, false", "Pending Done, Processing, false", "Done Pending, Processing, false",
		"Running Done, Processing, false", "Suspended, Processing, false", "Pending Exit, Processing_with_failed, false",
		"Exit Running Done, Processing_with_failed, false", "Done Zombie, Processing_with_failed, false",
		"Interrupted Exit, Processing_with_failed, false", "Exit Pending, Processing_with_failed, false",
		"bogus, Processing, false"})
	void compositeStatusOfASpoolersJobs(final String statuses, final CompositeJobStatus expected, final boolean isFinal) {
		// The '' row splits to one empty string, which the filter drops, so the list is empty and
		// the result is Unknown.
		final List<Job> jobs = Arrays.stream(statuses.split(" ")).filter(s -> !s.isEmpty()).map(s -> {
			// Every job shares id 1; the evaluator reads only the status.
			final Job job = new Job("1", "c1", "lsf");
			job.setStatus(s);
			return job;
		}).collect(Collectors.toList());
		final CompositeJobStatus status = CompositeJobStatusEvaluator.getCompositeStatus(jobs);
		assertEquals(expected, status);
		assertEquals(isFinal, status.isFinalStatus());
		// The static check by name must agree with the constant's own flag.
		assertEquals(isFinal, CompositeJobStatus.isFinalStatus(status.name()));
	}
}
