/*
 * Turns the grid:queue elements of a result into Queue values. asList finds each queue element
 * through Cluster.elements, and the constructor reads the name and type attributes and the
 * counters from grid-namespace child elements.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.RestUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A queue of a cluster (GridML grid:queue name type > grid:priority, grid:status, grid:jobs, grid:job-pending,
 * grid:job-running, grid:job-suspended).
 */
public class Queue {

	public final String name;
	public final String type;
	public final int priority;
	public final String status;
	public final int jobs;
	public final int pending;
	public final int running;
	public final int suspended;

	Queue(Element queue) {
		name = queue.getAttribute("name");
		type = queue.getAttribute("type");
		// Each counter is read with RestUtils.textAsInt over the elements of that name in
		// Cluster.GRID_NS, while status stays text through Cluster.text.
		priority = RestUtils.textAsInt(queue.getElementsByTagNameNS(Cluster.GRID_NS, "priority"));
		status = Cluster.text(queue, "status");
		jobs = RestUtils.textAsInt(queue.getElementsByTagNameNS(Cluster.GRID_NS, "jobs"));
		pending = RestUtils.textAsInt(queue.getElementsByTagNameNS(Cluster.GRID_NS, "job-pending"));
		running = RestUtils.textAsInt(queue.getElementsByTagNameNS(Cluster.GRID_NS, "job-running"));
		suspended = RestUtils.textAsInt(queue.getElementsByTagNameNS(Cluster.GRID_NS, "job-suspended"));
	}

	public static List<Queue> asList(Node result) {
		List<Queue> queues = new ArrayList<>();
		for (Element e : Cluster.elements(result, "queue")) {
			queues.add(new Queue(e));
		}
		return queues;
	}
}
