/*
 * Wraps ApiClient.invoke for session describe, create, delete and screenshot calls, each fixing
 * the HTTP method, the path and the response type. Describe takes a single request object, while
 * the other three send a list serialised as a JSON array.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotsResponse;

import java.util.List;

/**
 * Sessions of the session manager: POST /sessions/describe, POST /sessions, POST /sessions/delete and
 * POST /sessions/screenshots, each taking a batch and answering per session.
 */
public class SessionsApi {

    private final ApiClient apiClient;

    public SessionsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DescribeSessionsResponse describeSessions(DescribeSessionsRequestData body) throws ApiException {
        return apiClient.invoke("POST", "/sessions/describe", body, DescribeSessionsResponse.class);
    }

    /**
     * Each element of body becomes one array entry, and an empty list still makes the request.
     */
    public CreateSessionsResponse createSessions(List<CreateSessionRequestData> body) throws ApiException {
        return apiClient.invoke("POST", "/sessions", body, CreateSessionsResponse.class);
    }

    /**
     * Deletion uses POST to its own path rather than HTTP DELETE, so the request list travels as a
     * body.
     */
    public DeleteSessionsResponse deleteSessions(List<DeleteSessionRequestData> body) throws ApiException {
        return apiClient.invoke("POST", "/sessions/delete", body, DeleteSessionsResponse.class);
    }

    public GetSessionScreenshotsResponse getSessionScreenshots(List<GetSessionScreenshotRequestData> body) throws ApiException {
        return apiClient.invoke("POST", "/sessions/screenshots", body, GetSessionScreenshotsResponse.class);
    }
}
