/*
 * Stand-in for the portal server's web-services view of a service (host API, not part of this project): one entry
 * of the services registry.
 */
package com.raldanor.server.webservices;

public class Service {

    private final String uri;
    private final String kind;
    private final String acl;

    public Service(String uri, String kind, String acl) {
        this.uri = uri;
        this.kind = kind;
        this.acl = acl;
    }

    public String getUri() {
        return uri;
    }

    /** The service's name: the uri's last segment. */
    public String getName() {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    /** scriptlet, shell or spooler. */
    public String getKind() {
        return kind;
    }

    /** The ACL a caller must pass, or null. */
    public String getAcl() {
        return acl;
    }
}
