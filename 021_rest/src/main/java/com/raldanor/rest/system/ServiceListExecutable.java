/*
 * Fetches the services for an ID through the EFServiceSubmit singleton and returns them as
 * ServiceEntry objects.
 */
package com.raldanor.rest.system;

import com.raldanor.server.webservices.EFServiceSubmit;

import java.util.ArrayList;
import java.util.List;

class ServiceListExecutable extends SystemService.WebServiceExecutable {

	final SystemService systemService;

	ServiceListExecutable(SystemService systemService, String sdf, String uri, String service, String title, String subject) {	
		super(sdf, uri, service, title, subject);
		this.systemService = systemService;
	}

	@Override
	Object entityFrom(String id) throws Exception {
		List<ServiceEntry> services = new ArrayList<>();
		// Each result is wrapped in the order it is returned, and getSdf comes from the
		// superclass; if the call returns no services, the result is an empty list.
		for (com.raldanor.server.webservices.Service s : EFServiceSubmit.getInstance().getServices(id, getSdf())) {
			services.add(new ServiceEntry(s));			
		}
		return services;
	}

}
