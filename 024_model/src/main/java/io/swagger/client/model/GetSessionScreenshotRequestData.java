/*
 * Request body holding one session id under the JSON key "SessionId", which is set only through
 * the chaining sessionId method.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A session whose screenshot is requested */
public class GetSessionScreenshotRequestData {
  @SerializedName("SessionId")
  private String sessionId = null;

  public GetSessionScreenshotRequestData sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public String getSessionId() {
    return sessionId;
  }
}
