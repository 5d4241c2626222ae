/*
 * Builds the REST entity for a closed VDI session. The result node is only logged and never shapes
 * the reply.
 */
package com.raldanor.rest.vdi;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestResponse;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class CloseSessionResponseBuilder extends AbstractResponseBuilder {

    final VdiService service;

    CloseSessionResponseBuilder(final VdiService service) {
        super();

        this.service = service;
    }

    @Override
    protected Object buildEntity(final Node result) {
        // Serializing the node is skipped unless debug logging is enabled.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Close session:\n%s", RestUtils.safeNodeToString(result)));
        }

        // Returns the same service name and message whatever the node holds.
        return new RestResponse("VDI Service", "Session closed successfully.");
    }

}
