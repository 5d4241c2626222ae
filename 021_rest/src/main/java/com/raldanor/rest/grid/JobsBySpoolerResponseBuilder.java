/*
 * Converts the grid's result node for a jobs-by-spooler request into the response entity, first
 * dumping that node to the debug log.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class JobsBySpoolerResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    JobsBySpoolerResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node and formatting the message when
        // debug output would be discarded, keeping quiet runs cheap.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Jobs by spooler:\n%s",
                    RestUtils.safeNodeToString(result)));
        }

        return Job.asList(result);
    }

}
