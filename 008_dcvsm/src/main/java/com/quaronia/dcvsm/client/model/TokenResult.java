/*
 * Holds an access token, its type and expiry in public fields, defaulting to empty and zero.
 */
package com.quaronia.dcvsm.client.model;

public class TokenResult {
    public String access_token = "";
    public String token_type = "";
    public int expires_in = 0;
}
