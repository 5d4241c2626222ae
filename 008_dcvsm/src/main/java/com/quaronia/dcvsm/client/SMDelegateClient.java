/*
 * Supplies the protocol version, the session manager endpoint and the Swagger API objects for
 * sessions, connection data, session permissions and servers, through which a session manager
 * client issues its calls.
 */
package com.quaronia.dcvsm.client;

import io.swagger.client.ApiException;
import io.swagger.client.api.GetSessionConnectionDataApi;
import io.swagger.client.api.ServersApi;
import io.swagger.client.api.SessionPermissionsApi;
import io.swagger.client.api.SessionsApi;

public interface SMDelegateClient {
    String getProtocolVersion();

    String getEndpoint();

    SessionsApi getSessionApi() throws ApiException;

    GetSessionConnectionDataApi getConnectionApi() throws ApiException;

    SessionPermissionsApi getSessionPermissionApi() throws ApiException;

    ServersApi getServersApi() throws ApiException;
}
