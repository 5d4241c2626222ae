/*
 * Request body naming a session and its owner under the JSON keys "SessionId" and "Owner"; values
 * are set only through the chaining methods, and equality is by identity because equals is not
 * overridden.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A session to delete, with its owner */
public class DeleteSessionRequestData {
  @SerializedName("SessionId")
  private String sessionId = null;

  @SerializedName("Owner")
  private String owner = null;

  public DeleteSessionRequestData sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public String getSessionId() {
    return sessionId;
  }

  public DeleteSessionRequestData owner(String owner) {
    this.owner = owner;
    return this;
  }

  public String getOwner() {
    return owner;
  }
}
