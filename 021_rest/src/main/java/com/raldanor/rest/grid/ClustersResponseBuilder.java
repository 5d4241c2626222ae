/*
 * Converts the grid's result node for a clusters request into the response entity, first dumping
 * that node to the debug log.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class ClustersResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    ClustersResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node and formatting the message when
        // debug output would be discarded.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Clusters:\n%s", RestUtils
                    .safeNodeToString(result)));
        }

        return Cluster.asList(result);
    }

}
