/*
 * Describes one session whose permissions update failed: its id from SessionId and a reason text
 * from FailureReason. Gson maps both, and both are null until set.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** A session whose permissions could not be updated */
public class UpdateSessionPermissionsUnsuccessfulResponse {
  @SerializedName("SessionId")
  private String sessionId = null;

  @SerializedName("FailureReason")
  private String failureReason = null;

  public UpdateSessionPermissionsUnsuccessfulResponse sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  /**
   * Returns this, so the id and the reason can be set in one chain.
   */
  public UpdateSessionPermissionsUnsuccessfulResponse failureReason(String failureReason) {
    this.failureReason = failureReason;
    return this;
  }

  public String getFailureReason() {
    return failureReason;
  }
}
