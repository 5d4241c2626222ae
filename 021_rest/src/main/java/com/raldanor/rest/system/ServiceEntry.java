package com.raldanor.rest.system;

/**
 * A service of a list: its uri and name.
 */
public class ServiceEntry {

	public final String uri;
	public final String name;

	ServiceEntry(com.raldanor.server.webservices.Service service) {
		uri = service.getUri();
		name = service.getName();
	}
}
