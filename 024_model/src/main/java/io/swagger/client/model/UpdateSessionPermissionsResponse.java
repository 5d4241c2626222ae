/*
 * Answers one permissions update request with the request id and two lists: sessions that
 * succeeded and sessions that failed. Gson fills each of these from its JSON key.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The response to an updateSessionPermissions request */
public class UpdateSessionPermissionsResponse {
  @SerializedName("RequestId")
  private String requestId = null;

  /**
   * Both lists stay null until they are set or deserialized, and an absent JSON key leaves its
   * list null rather than empty, so callers must check for null before iterating.
   */
  @SerializedName("SuccessfulList")
  private List<UpdateSessionPermissionsSuccessfulResponse> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<UpdateSessionPermissionsUnsuccessfulResponse> unsuccessfulList = null;

  public UpdateSessionPermissionsResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

  public UpdateSessionPermissionsResponse successfulList(List<UpdateSessionPermissionsSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  public List<UpdateSessionPermissionsSuccessfulResponse> getSuccessfulList() {
    return successfulList;
  }

  public UpdateSessionPermissionsResponse unsuccessfulList(List<UpdateSessionPermissionsUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public List<UpdateSessionPermissionsUnsuccessfulResponse> getUnsuccessfulList() {
    return unsuccessfulList;
  }
}
