/*
 * Describes the session manager's servers by posting the request data as JSON and reading a
 * DescribeServersResponse. ApiClient handles transport and error mapping.
 */
package io.swagger.client.api;

import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;

/**
 * Servers of the session manager: POST /servers/describe.
 */
public class ServersApi {

    private final ApiClient apiClient;

    public ServersApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DescribeServersResponse describeServers(DescribeServersRequestData body) throws ApiException {
        return apiClient.invoke("POST", "/servers/describe", body, DescribeServersResponse.class);
    }
}
