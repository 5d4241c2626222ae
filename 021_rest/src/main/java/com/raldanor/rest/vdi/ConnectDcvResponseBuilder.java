/*
 * Wraps a VDI connect result as ConnectionData whose connection text is the whole result node
 * serialized to a string.
 */
package com.raldanor.rest.vdi;

import com.raldanor.rest.AbstractResponseBuilder;
import com.raldanor.rest.RestUtils;

import org.w3c.dom.Node;

class ConnectDcvResponseBuilder extends AbstractResponseBuilder {

    final VdiService service;

    ConnectDcvResponseBuilder(final VdiService service) {
        super();

        this.service = service;
    }

    @Override
    protected Object buildEntity(final Node result) {
        if (RestUtils.log().isDebugEnabled()) {
            RestUtils.log().debug(String.format("Connect DCV file:\n%s", RestUtils.safeNodeToString(result)));
        }

        // Uses the same serialization as the debug log, so the logged text matches the returned
        // connection.
        return new ConnectionData().setConnection(RestUtils.safeNodeToString(result));
    }

}
