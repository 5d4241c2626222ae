package com.raldanor.rest.grid;

import com.raldanor.rest.RestUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A grid job (GridML grid:job id type array-id index > grid:name, grid:status ef, grid:owner, grid:queue,
 * grid:execution-host, grid:spooler-uri); status is the grid's, efStatus the portal's.
 */
public class Job {

	public final String id;
	public final String type;
	public final int arrayId;
	public final int index;
	public final String name;
	public final String status;
	public final String efStatus;
	public final String owner;
	public final String queue;
	public final String executionHost;
	public final String spoolerUri;

	Job(Element job) {
		id = job.getAttribute("id");
		type = job.getAttribute("type");
		arrayId = RestUtils.attributeAsInt(job, "array-id");
		index = RestUtils.attributeAsInt(job, "index");
		name = Cluster.text(job, "name");
		status = Cluster.text(job, "status");
		List<Element> statusElements = Cluster.elements(job, "status");
		efStatus = statusElements.isEmpty() ? null : statusElements.get(0).getAttribute("ef");
		owner = Cluster.text(job, "owner");
		queue = Cluster.text(job, "queue");
		executionHost = Cluster.text(job, "execution-host");
		spoolerUri = Cluster.text(job, "spooler-uri");
	}

	public static List<Job> asList(Node result) {
		List<Job> jobs = new ArrayList<>();
		for (Element e : Cluster.elements(result, "job")) {
			jobs.add(new Job(e));
		}
		return jobs;
	}

	/** The first job of the result, or null. */
	public static Job of(Node result) {
		List<Job> jobs = asList(result);
		return jobs.isEmpty() ? null : jobs.get(0);
	}
}
