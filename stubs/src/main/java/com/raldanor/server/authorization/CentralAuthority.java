/*
 * Stand-in for the portal server's central authority (host API, not part of this project): the service description
 * file of the portal's own services, agent com.raldanor.system in the services registry.
 */
package com.raldanor.server.authorization;

public final class CentralAuthority {

    public static final String SYSTEM_SDF = "${EF_ROOT}/plugins/system/lib/xml/com.raldanor.system.xml";

    private CentralAuthority() {
    }
}
