/*
 * Converts the grid's result node for an all-hosts request into the response entity, first dumping
 * that node to the debug log.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class AllHostsResponseBuilder extends AbstractResponseBuilder {

	final GridService service;

	AllHostsResponseBuilder(GridService service) {
		this.service = service;
	}

	@Override
	protected Object buildEntity(Node result) {
		// The check skips building the formatted node dump whenever debug logging is off.
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(
					String.format("All Hosts:\n%s", RestUtils
							.safeNodeToString(result)));
		}

		return Host.asList(result);
	}

}
