/*
 * Stand-in for the portal server's service descriptor (host API, not part of this project): one entry of the
 * services registry ($EF_ROOT/conf/services.registry).
 */
package com.raldanor.common.strategy.scriptlet;

public class ServiceDetails {

    private final String uri;
    private final String kind;
    private final String spec;
    private String acl;

    public ServiceDetails(String uri, String kind, String spec) {
        this.uri = uri;
        this.kind = kind;
        this.spec = spec;
    }

    public String getUri() {
        return uri;
    }

    /** "scriptlet" or "shell". */
    public String getKind() {
        return kind;
    }

    /** The ACL a caller must pass to run the service, or null. */
    public String getAcl() {
        return acl;
    }

    public ServiceDetails withAcl(String acl) {
        this.acl = acl;
        return this;
    }

    /** For a scriptlet: CLASS[.METHOD] and its arguments; for a shell service: the command line. */
    public String getSpec() {
        return spec;
    }
}
