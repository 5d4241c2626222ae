package com.raldanor.rest.grid;

import com.raldanor.rest.RestUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An execution host of a cluster (GridML grid:host name > grid:status, grid:cpus, grid:load, grid:jobs).
 */
public class Host {

	public final String name;
	public final String status;
	public final int cpus;
	public final String load;
	public final int jobs;

	Host(Element host) {
		name = host.getAttribute("name");
		status = Cluster.text(host, "status");
		cpus = RestUtils.textAsInt(host.getElementsByTagNameNS(Cluster.GRID_NS, "cpus"));
		load = Cluster.text(host, "load");
		jobs = RestUtils.textAsInt(host.getElementsByTagNameNS(Cluster.GRID_NS, "jobs"));
	}

	public static List<Host> asList(Node result) {
		List<Host> hosts = new ArrayList<>();
		for (Element e : Cluster.elements(result, "host")) {
			hosts.add(new Host(e));
		}
		return hosts;
	}

	/** The first host of the result, or null. */
	public static Host of(Node result) {
		List<Host> hosts = asList(result);
		return hosts.isEmpty() ? null : hosts.get(0);
	}
}
