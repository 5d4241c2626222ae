/*
 * Represents the reply to a request for session screenshots, with the request id plus separate
 * lists of retrievals that succeeded and retrievals that failed. Gson reads and writes the fields
 * under the JSON keys "RequestId", "SuccessfulList" and "UnsuccessfulList". Values can be assigned
 * with the fluent methods, which return this for chaining, or with the void setters. Items can
 * also be appended one by one, which creates a list on first use. Equality, hashing and the debug
 * text are all derived from those three fields only.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The response to a getSessionScreenshots request
 */
@Schema(description = "The response to a getSessionScreenshots request")

public class GetSessionScreenshotsResponse {
  /**
   * Echoed back as a plain string; no format is checked here, and null is allowed.
   */
  @SerializedName("RequestId")
  private String requestId = null;

  @SerializedName("SuccessfulList")
  private List<GetSessionScreenshotSuccessfulResponse> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<GetSessionScreenshotUnsuccessfulResponse> unsuccessfulList = null;

  /**
   * Fluent form of setRequestId: it assigns the value and returns this, so building a response
   * reads as one chained expression.
   */
  public GetSessionScreenshotsResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * GetSessionScreenshots request id
   * @return requestId
  **/
  @Schema(description = "GetSessionScreenshots request id")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public GetSessionScreenshotsResponse successfulList(List<GetSessionScreenshotSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  /**
   * Needed because the field starts as null: calling add directly on the field would throw a
   * NullPointerException, so the list is created the first time an item arrives.
   */
  public GetSessionScreenshotsResponse addSuccessfulListItem(GetSessionScreenshotSuccessfulResponse successfulListItem) {
    if (this.successfulList == null) {
      this.successfulList = new ArrayList<GetSessionScreenshotSuccessfulResponse>();
    }
    this.successfulList.add(successfulListItem);
    return this;
  }

   /**
   * The array of session screenshots successfully retrieved
   * @return successfulList
  **/
  @Schema(description = "The array of session screenshots successfully retrieved")
  public List<GetSessionScreenshotSuccessfulResponse> getSuccessfulList() {
    return successfulList;
  }

  public void setSuccessfulList(List<GetSessionScreenshotSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
  }

  public GetSessionScreenshotsResponse unsuccessfulList(List<GetSessionScreenshotUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public GetSessionScreenshotsResponse addUnsuccessfulListItem(GetSessionScreenshotUnsuccessfulResponse unsuccessfulListItem) {
    if (this.unsuccessfulList == null) {
      this.unsuccessfulList = new ArrayList<GetSessionScreenshotUnsuccessfulResponse>();
    }
    this.unsuccessfulList.add(unsuccessfulListItem);
    return this;
  }

   /**
   * The array of session screenshots that cannot be retrieved
   * @return unsuccessfulList
  **/
  @Schema(description = "The array of session screenshots that cannot be retrieved")
  public List<GetSessionScreenshotUnsuccessfulResponse> getUnsuccessfulList() {
    // May return null when no failure entries were ever set or appended, so callers should check
    // before iterating.
    return unsuccessfulList;
  }

  public void setUnsuccessfulList(List<GetSessionScreenshotUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Rejects null before the cast, so the cast below cannot fail.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetSessionScreenshotsResponse getSessionScreenshotsResponse = (GetSessionScreenshotsResponse) o;
    return Objects.equals(this.requestId, getSessionScreenshotsResponse.requestId) &&
        Objects.equals(this.successfulList, getSessionScreenshotsResponse.successfulList) &&
        Objects.equals(this.unsuccessfulList, getSessionScreenshotsResponse.unsuccessfulList);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null fields, so a freshly built response with all fields null still
    // hashes without error.
    return Objects.hash(requestId, successfulList, unsuccessfulList);
  }


  @Override
  public String toString() {
    // The output looks like a braced block with one indented line per field, for example "
    // requestId: abc" followed by the two list lines.
    StringBuilder sb = new StringBuilder();
    sb.append("class GetSessionScreenshotsResponse {\n");
    
    sb.append("    requestId: ").append(toIndentedString(requestId)).append("\n");
    sb.append("    successfulList: ").append(toIndentedString(successfulList)).append("\n");
    sb.append("    unsuccessfulList: ").append(toIndentedString(unsuccessfulList)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // For example, a nested value whose text is "a\nb" becomes "a\n    b", so its second line
    // lines up under this block's four-space field indent.
    return o.toString().replace("\n", "\n    ");
  }
}
