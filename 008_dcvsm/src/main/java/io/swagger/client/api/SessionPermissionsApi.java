/*
 * Sends a list of permission updates as one JSON array in a PUT through ApiClient.invoke. An HTTP
 * error status fails the whole batch with one ApiException.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;

import java.util.List;

/**
 * Permissions files of sessions: PUT /sessions/permissions with a batch, answered per session.
 */
public class SessionPermissionsApi {

    private final ApiClient apiClient;

    public SessionPermissionsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * An empty list is still sent, as an empty JSON array, because only a null body is skipped.
     */
    public UpdateSessionPermissionsResponse updateSessionPermissions(List<UpdateSessionPermissionsRequestData> body) throws ApiException {
        return apiClient.invoke("PUT", "/sessions/permissions", body, UpdateSessionPermissionsResponse.class);
    }
}
