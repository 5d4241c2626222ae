/*
 * Looks up a single service by ID through the EFServiceSubmit singleton and wraps the answer in a
 * Service entity.
 */
package com.raldanor.rest.system;

import com.raldanor.server.webservices.EFServiceSubmit;

class ServiceExecutable extends SystemService.WebServiceExecutable {

	final SystemService systemService;
	final String sdf;
	final String uri;

	ServiceExecutable(SystemService systemService, String sdf, String uri, String service, String title, String subject, String sdf2, String uri2) {
		super(sdf, uri, service, title, subject);
		this.systemService = systemService;
		// The sdf and uri fields hold sdf2 and uri2, which entityFrom reads; the first sdf and uri
		// go only to the superclass constructor.
		this.sdf = sdf2;
		this.uri = uri2;
	}

	@Override
	Object entityFrom(String id) throws Exception {
		return new Service(EFServiceSubmit.getInstance().getService(id, sdf, uri, new StringBuilder()));
	}
}
