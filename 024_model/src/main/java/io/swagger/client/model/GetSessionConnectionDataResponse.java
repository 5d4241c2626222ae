/*
 * Pairs a Session with a connection token string under the JSON keys "Session" and
 * "ConnectionToken". Both fields start null and are set only through the chaining methods, which
 * return this.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** The session and the token a user connects to it with */
public class GetSessionConnectionDataResponse {
  @SerializedName("Session")
  private Session session = null;

  @SerializedName("ConnectionToken")
  private String connectionToken = null;

  public GetSessionConnectionDataResponse session(Session session) {
    this.session = session;
    return this;
  }

  public Session getSession() {
    return session;
  }

  public GetSessionConnectionDataResponse connectionToken(String connectionToken) {
    this.connectionToken = connectionToken;
    return this;
  }

  public String getConnectionToken() {
    return connectionToken;
  }
}
