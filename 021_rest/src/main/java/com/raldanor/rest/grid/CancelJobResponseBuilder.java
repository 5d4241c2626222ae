/*
 * Answers a cancel-job call with a fixed confirmation message, logging the grid's raw result node
 * at debug level beforehand.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class CancelJobResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    CancelJobResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node when debug output would be
        // discarded.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Cancel job:\n%s", RestUtils
                    .safeNodeToString(result)));
        }

        // The message never varies: nothing read from the node reaches the response, so the node
        // only feeds the debug log above.
        return new RestResponse("Grid Service",
                "Job canceled successfully.");
    }
}
