/*
 * Converts the grid's result node for a job lookup by id into one entity via Job.of rather than a
 * list.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class JobsByIdResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    JobsByIdResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node and formatting the message when
        // debug output would be discarded.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Jobs by id:\n%s", RestUtils
                    .safeNodeToString(result)));
        }

        return Job.of(result);
    }

}
