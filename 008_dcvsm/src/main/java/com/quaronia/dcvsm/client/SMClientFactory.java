/*
 * Builds a ready session manager client for a cluster id. It reads the cluster's properties into
 * an SMClientConfig, then wraps that config in a token client, a delegate client and finally the
 * SMClient. Failures while building are logged on the dcvsm log and reported as an empty Optional
 * instead of an exception.
 */
package com.quaronia.dcvsm.client;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.ClusterProperties;
import com.quaronia.dcvsm.DCVSMException;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.client.impl.DefaultSMAuthTokenClient;
import com.quaronia.dcvsm.client.impl.DefaultSMClient;
import com.quaronia.dcvsm.client.impl.DefaultSMDelegateClient;

import java.net.MalformedURLException;
import java.util.Optional;

public class SMClientFactory {

    private final ScriptletEnvironment raldanor;

    public SMClientFactory(ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * Each call builds a new config and a new client chain, so no token or config is shared
     * between the clients it returns.
     */
    public Optional<SMClient> getClient(final String clusterId) {
        try {
            SMClientConfig config = createClientConfig(clusterId);
            AuthTokenClient authTokenClient = new DefaultSMAuthTokenClient(this.raldanor, config);
            SMDelegateClient delegateClient = new DefaultSMDelegateClient(raldanor, config, authTokenClient);
            SMClient client = new DefaultSMClient(raldanor, delegateClient);
            return Optional.of(client);
        } catch (MalformedURLException e) {
            // These endpoints are read again from the environment, under the per-cluster property
            // names, only for the log message; they do not come from the ClusterProperties that
            // built the config.
            String authEndpoint = raldanor.getEnvironment().getProperty(SMClientConfig.GetAuthEndpointString(clusterId));
            String sessionManagerEndpoint = raldanor.getEnvironment().getProperty(SMClientConfig.GetSessionManagerEndpoint(clusterId));
            getLog().error(String.format("SMClientFactory: Failed to create client for cluster %s: Either Auth (%s) or SM (%s) endpoints are malformed",
                    clusterId, authEndpoint, sessionManagerEndpoint));
        } catch (DCVSMException smex) {
            getLog().error(String.format("SMClientFactory: Failed to create client for cluster %s. ", clusterId), smex);
        }
        return Optional.empty();
    }

    public SMClientConfig createClientConfig(final String clusterId) throws MalformedURLException, DCVSMException {
        ClusterProperties props = new ClusterProperties(Utils.getDcvSmClustersProps(raldanor), clusterId);
        final String authId = props.getAuthId();
        final String authPsw = props.getAuthPsw();
        props.getAuthEndpoint();
        final String sessionManagerEndpoint = props.getSessionManagerEndpoint();
        final String noStrictTLS = props.getNoStrictTLS();

        SMClientConfig config = new SMClientConfig();
        config.AuthUrl(props.getAuthEndpoint());
        config.BrokerBaseUri(sessionManagerEndpoint);
        config.ClientId(authId);
        config.ClientPwd(authPsw);

        // Only the exact string "false" turns strict TLS on; null, an empty string or any other
        // text such as "FALSE" turns it off, so a missing property gives useTLS false.
        if("false".equals(noStrictTLS)){
            config.useTLS(true);
        }else{
            config.useTLS(false);
        }

        return config;
    }

    protected final Log getLog() {
        return raldanor.getLog("dcvsm");
    }
}
