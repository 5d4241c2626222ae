/*
 * Converts the grid's result node for a single named host into one entity via Host.of, unlike the
 * list-building builders.
 */
package com.raldanor.rest.grid;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class HostByNameResponseBuilder extends AbstractResponseBuilder {

    final GridService service;

    HostByNameResponseBuilder(GridService service) {
        this.service = service;
    }

    @Override
    protected Object buildEntity(Node result) {
        // Testing the level first avoids serialising the node and formatting the message when
        // debug output would be discarded.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Host by name:\n%s", RestUtils
                    .safeNodeToString(result)));
        }

        return Host.of(result);
    }

}
