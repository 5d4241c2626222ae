/*
 * Converts the grid's result node for an all-queues request into the response entity, first
 * dumping that node to the debug log.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class AllQueuesResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    AllQueuesResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node and formatting the message when
        // debug output would be discarded.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("All Queues:\n%s", RestUtils
                    .safeNodeToString(result)));
        }

        return Queue.asList(result);
    }

}
