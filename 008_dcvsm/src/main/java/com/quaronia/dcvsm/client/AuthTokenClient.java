/*
 * Defines how callers obtain an access token and check whether the current one has expired.
 */
package com.quaronia.dcvsm.client;

import io.swagger.client.ApiException;

public interface AuthTokenClient {
    boolean hasTokenExpired();

    String getToken() throws ApiException;
}
