/*
 * Builds the list of spoolers from a result node, logging the node as text first when debug
 * logging is enabled.
 */
package com.raldanor.rest.system;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class ListSpoolersResponseBuilder extends AbstractResponseBuilder {
	
	final SystemService systemService;

	ListSpoolersResponseBuilder(SystemService systemService) {
		super();
		this.systemService = systemService;
	}

	@Override
	protected Object buildEntity(Node result) {
		if(RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(String.format("List Spoolers:\n%s", RestUtils.safeNodeToString(result)));
		}

		// Only the first element tagged ef:list-spoolers is searched for and handed to
		// Spooler.asList; any later element with that tag is ignored.
		return Spooler.asList(XMLUtils.getFirstElementByTagName(result, "ef:list-spoolers"));
	}
}
