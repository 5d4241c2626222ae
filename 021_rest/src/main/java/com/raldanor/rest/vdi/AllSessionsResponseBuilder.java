/*
 * Turns a VDI all-sessions result node into a list of InteractiveSession entities, logging the raw
 * node when debug is enabled.
 */
package com.raldanor.rest.vdi;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class AllSessionsResponseBuilder extends AbstractResponseBuilder {

    final VdiService service;

    AllSessionsResponseBuilder(final VdiService service) {
        super();

        this.service = service;
    }

    @Override
    protected Object buildEntity(final Node result) {
        // The guard means the node is serialized only when debug logging is on.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("All sessions:\n%s", RestUtils.safeNodeToString(result)));
        }

        return InteractiveSession.asList(result);
    }

}
