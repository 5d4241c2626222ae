/*
 * Holds the connection settings for one session manager cluster and builds the per-cluster
 * property names those settings are read under. Lombok generates fluent, chained accessors named
 * after the fields, so config.AuthUrl(url) sets the value and returns the same config, while
 * config.AuthUrl() reads it.
 */
package com.quaronia.dcvsm.client;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(fluent = true, chain = true)
public class SMClientConfig {
    private static final String AUTH_ID_FORMAT = "DCVSM_CLUSTER_%s_AUTH_ID";
    private static final String AUTH_PASSWORD_FORMAT = "DCVSM_CLUSTER_%s_AUTH_PASSWORD";
    private static final String AUTH_ENDPOINT_FORMAT = "DCVSM_CLUSTER_%s_AUTH_ENDPOINT";
    private static final String SM_ENDPOINT_FORMAT = "DCVSM_CLUSTER_%s_SESSION_MANAGER_ENDPOINT";
    private static final String NO_STRICT_TLS = "DCVSM_CLUSTER_%s_NO_STRICT_TLS";

    private String ClientId;
    private String ClientPwd;
    private String AuthUrl;
    private String BrokerBaseUri;
    /**
     * Despite its name, this value is passed to getHttpClient as the strict-TLS flag.
     */
    private boolean useTLS;

    /**
     * For cluster id "c1" this returns "DCVSM_CLUSTER_c1_AUTH_ID"; the other Get helpers fill
     * their formats with the cluster id the same way.
     */
    public static String GetAuthIdString(final String clusterId) {
        return String.format(AUTH_ID_FORMAT, clusterId);
    }

    public static String GetAuthPasswordString(final String clusterId) {
        return String.format(AUTH_PASSWORD_FORMAT, clusterId);
    }

    public static String GetAuthEndpointString(final String clusterId) {
        return String.format(AUTH_ENDPOINT_FORMAT, clusterId);
    }

    public static String GetSessionManagerEndpoint(final String clusterId) {
        return String.format(SM_ENDPOINT_FORMAT, clusterId);
    }

    public static String GetNoStrictTLSString(final String clusterId) {
        return String.format(NO_STRICT_TLS, clusterId);
    }
}
