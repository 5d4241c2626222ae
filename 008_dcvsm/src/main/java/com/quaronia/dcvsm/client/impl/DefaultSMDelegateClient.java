/*
 * Builds the API objects that DefaultSMClient calls, each bound to a shared Apache HttpClient and
 * the current bearer token. Every getter goes through apiClient. apiClient fetches a token when
 * none is held or the token client reports expiry, creates the HTTP client on first use and keeps
 * it, then returns a new ApiClient on the versioned base path. The token and the HTTP client are
 * filled lazily and kept for later calls.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.client.AuthTokenClient;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.quaronia.dcvsm.client.SMDelegateClient;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * Hands out the session manager's API on {endpoint}/v{protocol version}, each with a bearer token from the
 * token server, fetched again once the last one is near its expiry.
 */
public class DefaultSMDelegateClient implements SMDelegateClient {

    /**
     * Used both in the base path, as /v1, and as the reported protocol version.
     */
    private static final String PROTOCOL_VERSION = "1";

    private final ScriptletEnvironment raldanor;
    private final SMClientConfig config;
    private final AuthTokenClient authTokenClient;
    private final String endpoint;
    /**
     * Stays null until the first apiClient call and is reused afterwards.
     */
    private HttpClient httpClient;
    private String token;

    public DefaultSMDelegateClient(final ScriptletEnvironment raldanor, final SMClientConfig config, final AuthTokenClient authTokenClient)
            throws MalformedURLException {
        this.raldanor = raldanor;
        this.config = config;
        this.authTokenClient = authTokenClient;
        // The URL object is built only so that a malformed AuthUrl throws MalformedURLException
        // here, before the client is used.
        new URL(config.AuthUrl());
        // The broker URL is parsed and stored as text; it becomes the base of every API path.
        this.endpoint = new URL(config.BrokerBaseUri()).toString();
    }

    @Override
    public String getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public SessionsApi getSessionApi() throws ApiException {
        return new SessionsApi(apiClient());
    }

    @Override
    public GetSessionConnectionDataApi getConnectionApi() throws ApiException {
        return new GetSessionConnectionDataApi(apiClient());
    }

    @Override
    public SessionPermissionsApi getSessionPermissionApi() throws ApiException {
        return new SessionPermissionsApi(apiClient());
    }

    @Override
    public ServersApi getServersApi() throws ApiException {
        return new ServersApi(apiClient());
    }

    private ApiClient apiClient() throws ApiException {
        // On the first call there is no token yet; after that a new one is fetched only once the
        // token client says it has expired.
        if (token == null || authTokenClient.hasTokenExpired()) {
            token = authTokenClient.getToken();
        }
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        // The base path is the endpoint followed by /v1, for example {endpoint}/v1.
        return new ApiClient(endpoint + "/v" + PROTOCOL_VERSION, httpClient, token);
    }

    /** TLSv1.2 with hostname checks when config.useTLS(), otherwise any certificate and host name. */
    private HttpClient createHttpClient() throws ApiException {
        if (config.useTLS()) {
            // TLSv1.2 is the only protocol offered; null keeps the default cipher suites.
            return HttpClients.custom().setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault(),
                    new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier())).build();
        }
        try {
            return HttpClients.custom()
                    .setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
        } catch (GeneralSecurityException e) {
            raldanor.getLog("dcvsm").error("SMDelegateClient: failed to create the HTTPS client", e);
            // Turning the failure into an ApiException lets DefaultSMClient's catch blocks report
            // it as a failed operation.
            throw new ApiException("Failed to create Https Client");
        }
    }
}
