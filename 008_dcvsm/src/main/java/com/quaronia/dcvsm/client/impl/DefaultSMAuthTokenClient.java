/*
 * Obtains access tokens from the configured auth endpoint with a client-credentials POST that
 * authenticates through an HTTP Basic header. The client id and password are encoded once, at
 * construction. Each getToken call then builds a fresh HTTP client, posts the request, parses the
 * JSON reply with Gson, and records the reply and the time of the refresh. hasTokenExpired
 * compares that time with the token lifetime, so callers check it and call getToken again when it
 * reports true.
 */
package com.quaronia.dcvsm.client.impl;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.quaronia.dcvsm.client.AuthTokenClient;
import com.quaronia.dcvsm.client.SMClientConfig;
import com.quaronia.dcvsm.client.model.TokenResult;

import io.swagger.client.ApiException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class DefaultSMAuthTokenClient implements AuthTokenClient {

    /**
     * Appended directly to AuthUrl, so the configured auth URL must not carry a query string of
     * its own.
     */
    private final static String CREDENTIALS_TYPE = "?grant_type=client_credentials";
    private final ScriptletEnvironment raldanor;
    private final SMClientConfig config;
    private final String tokenUri;
    /**
     * Base64 of "id:password" in the platform default charset; for id "a" and password "b" this is
     * "YTpi".
     */
    private final String clientCredentials;
    /**
     * Auth related data
     */
    private TokenResult tokenResult;
    /**
     * Epoch milliseconds of the last successful renewal; tokenResult and this field are set
     * together, and only in getToken.
     */
    private long lastTokenRefresh = 0;

    public DefaultSMAuthTokenClient(final ScriptletEnvironment raldanor, final SMClientConfig config) {
        this.raldanor = raldanor;
        this.config = config;
        this.tokenUri = config.AuthUrl() + CREDENTIALS_TYPE;

        final String baseAuthCreds = String.format("%s:%s", config.ClientId(), config.ClientPwd());
        this.clientCredentials = Base64.getEncoder().encodeToString(baseAuthCreds.getBytes());
    }

    private Log getLog() {
        return raldanor.getLog("dcvsm");
    }

    @Override
    public boolean hasTokenExpired() {
        // Reports expiry at 80% of the lifetime: with expires_in 3600 the limit is 2,880,000 ms,
        // so this returns true from 48 minutes after the refresh. tokenResult stays null until
        // getToken has succeeded once, so this must not be called before then.
        return (System.currentTimeMillis() - lastTokenRefresh) > (tokenResult.expires_in * 1000 * 0.8);
    }

    @Override
    public String getToken() throws ApiException {
        // Always fetches a new token without checking hasTokenExpired; if renewToken throws, the
        // previous token and timestamp are kept.
        tokenResult = renewToken();
        getLog().debug(String.format("SMClient: Token expiration: %d seconds", tokenResult.expires_in));
        lastTokenRefresh = System.currentTimeMillis();
        return tokenResult.access_token;
    }

    private TokenResult renewToken() throws ApiException {
        // A new HttpClient is built for every renewal; the try-with-resources below closes it
        // together with the response.
        CloseableHttpClient client = getHttpClient(config.useTLS());
        getLog().debug(String.format("SMClient: Attempt to renew token from endpoint %s", tokenUri));
        HttpUriRequest request = RequestBuilder.post()
                .setUri(tokenUri)
                .setHeader("Authorization", "Basic " + clientCredentials)
                .setHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        try (client; CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                return parseTokenResult(EntityUtils.toString(response.getEntity(), "UTF-8"));
            }
            // Any non-200 status falls through to the ApiException below after this warning.
            getLog().warn(String.format("SMClient.renewToken: HTTP stats code %d is not 200 as expected", statusCode));
        } catch (IOException | JsonSyntaxException e) {
            getLog().error("SMClient.renewToken: Failed to retrieve new token", e);
        }
        // Reached on a non-200 status or on an IO or JSON parse error; callers see only this
        // message, and the cause appears only in the log.
        throw new ApiException("SMClient.renewToken: Failed to retrieve new token");
    }

    private TokenResult parseTokenResult(final String jsonResult) throws JsonSyntaxException {
        return new Gson().fromJson(jsonResult, TokenResult.class);
    }

    /**
     * With strictTLS, connections use the default SSL context restricted to TLSv1.2 and the
     * default hostname verifier; otherwise every server certificate is accepted and host names are
     * not checked.
     */
    public CloseableHttpClient getHttpClient(boolean strictTLS) throws ApiException {

        if (strictTLS) {
            getLog().debug("Creating HttpClient TLSv1.2 and Hostname verifier");
            final SSLConnectionSocketFactory sslConnectionSocketFactory =
                    new SSLConnectionSocketFactory(SSLContexts.createDefault(),
                            new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            return HttpClients.custom().setSSLSocketFactory(sslConnectionSocketFactory).build();
        } else {
            getLog().debug("Creating HttpClient with NO TLS");
            try {
                return HttpClients.custom()
                        .setSSLContext(new SSLContextBuilder()
                                .loadTrustMaterial(null, TrustAllStrategy.INSTANCE)
                                .build())
                        .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                getLog().error("Failed to create HTTPS Client ", e);
            }

            getLog().warn("Failed to create Https Client");
            // Reached only when building the trust-all SSL context fails.
            throw new ApiException("Failed to create Https Client");
        }
    }
}
