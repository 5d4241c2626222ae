/*
 * Names one session whose permissions update succeeded, by the id that Gson reads from the
 * SessionId key. sessionId returns this for chaining.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A session whose permissions were updated */
public class UpdateSessionPermissionsSuccessfulResponse {
  @SerializedName("SessionId")
  private String sessionId = null;

  public UpdateSessionPermissionsSuccessfulResponse sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public String getSessionId() {
    return sessionId;
  }
}
