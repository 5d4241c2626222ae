/*
 * Turns the result node of a spooler delete into a RestResponse, writing the node as text to the
 * debug log first when debug logging is enabled.
 */
package com.raldanor.rest.system;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class DeleteSpoolerResponseBuilder extends AbstractResponseBuilder {
	
	final SystemService systemService;

	DeleteSpoolerResponseBuilder(SystemService systemService) {
		super();
		this.systemService = systemService;				
	}

	@Override
	protected Object buildEntity(Node result) {
		if(RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("Spooler delete:\n%s", RestUtils.safeNodeToString(result)));
		}
		// The node's content is never checked, so every call reports success with this same fixed
		// message.
		return new RestResponse("System Service", "Operation completed successfully.");
	}
}
