/*
 * Fetches the connection data one user needs for one session. It builds an encoded query path and
 * passes it to ApiClient.invoke as a GET without a body.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.GetSessionConnectionDataResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The data a user connects to a session with: GET /sessions/{sessionId}/connection?user={user}.
 */
public class GetSessionConnectionDataApi {

    private final ApiClient apiClient;

    public GetSessionConnectionDataApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public GetSessionConnectionDataResponse getSessionConnectionData(String sessionId, String user) throws ApiException {
        // Both values are form-encoded, so a space becomes + and a slash in an id becomes %2F
        // rather than starting a new path segment.
        String path = String.format("/sessions/%s/connection?user=%s",
                URLEncoder.encode(sessionId, StandardCharsets.UTF_8), URLEncoder.encode(user, StandardCharsets.UTF_8));
        return apiClient.invoke("GET", path, null, GetSessionConnectionDataResponse.class);
    }
}
