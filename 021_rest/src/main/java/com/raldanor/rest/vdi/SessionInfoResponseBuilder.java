/*
 * Maps a VDI session-info result node to a Connection entity through Connection.of, logging the
 * raw node at debug level.
 */
package com.raldanor.rest.vdi;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class SessionInfoResponseBuilder extends AbstractResponseBuilder {

    final VdiService service;

    SessionInfoResponseBuilder(final VdiService service) {
        super();

        this.service = service;
    }

    @Override
    protected Object buildEntity(final Node result) {
        // Checked first so the node is serialized only when debug output will be written.
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Session info:\n%s", RestUtils.safeNodeToString(result)));
        }

        return Connection.of(result);
    }
}
