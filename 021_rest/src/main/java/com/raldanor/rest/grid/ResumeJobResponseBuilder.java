/*
 * Answers a resume-job call with a fixed confirmation message, logging the grid's raw result node
 * at debug level beforehand.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class ResumeJobResponseBuilder extends AbstractResponseBuilder {

	final GridService service;

	ResumeJobResponseBuilder(GridService service) {
		this.service = service;
	}

	@Override
	protected Object buildEntity(Node result) {
		// Testing the level first avoids serialising the node when debug output would be
		// discarded.
		if (RestUtils.log().isDebugEnabled()) {
			RestUtils.log().debug(
					String.format("Resume job:\n%s", RestUtils
							.safeNodeToString(result)));
		}

		// The text is constant; the node's content never reaches the response.
		return new RestResponse("Grid Service",
				"Job resumed successfully.");
	}
}
