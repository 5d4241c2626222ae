package com.raldanor.rest.system;

/**
 * A service: uri, name, kind and the ACL a caller must pass (null for none).
 */
public class Service {

	public final String uri;
	public final String name;
	public final String kind;
	public final String acl;

	Service(com.raldanor.server.webservices.Service service) {
		uri = service.getUri();
		name = service.getName();
		kind = service.getKind();
		acl = service.getAcl();
	}
}
