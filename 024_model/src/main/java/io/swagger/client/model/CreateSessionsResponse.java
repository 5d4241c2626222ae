/*
 * Holds the parsed reply to a batch session-creation call, pairing a request id with one list of
 * sessions that went through and one list of entries that did not. Gson fills the three fields
 * from the JSON keys named in the annotations. Callers can also build an instance by chaining the
 * fluent setters or by appending items one at a time. Both lists start as null and stay null until
 * set or until the first item is appended, and equals, hashCode and toString all read the same
 * three fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The response to a createSessions request
 */
@Schema(description = "The response to a createSessions request")

public class CreateSessionsResponse {
  /**
   * Mapped to the JSON key "RequestId"; stays null until Gson or a setter fills it.
   */
  @SerializedName("RequestId")
  private String requestId = null;

  @SerializedName("SuccessfulList")
  private List<Session> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<UnsuccessfulCreateSessionRequestData> unsuccessfulList = null;

  public CreateSessionsResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * CreateSessions request id
   * @return requestId
  **/
  @Schema(description = "CreateSessions request id")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  /**
   * Stores the caller's list itself rather than a copy, so later changes to that list show up
   * here; returns this so calls can be chained.
   */
  public CreateSessionsResponse successfulList(List<Session> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  public CreateSessionsResponse addSuccessfulListItem(Session successfulListItem) {
    // Lazily creates the list on the first append, so a response that never had items added keeps
    // a null list rather than an empty one.
    if (this.successfulList == null) {
      this.successfulList = new ArrayList<Session>();
    }
    this.successfulList.add(successfulListItem);
    return this;
  }

   /**
   * The array of sessions that are in process of being created
   * @return successfulList
  **/
  @Schema(description = "The array of sessions that are in process of being created")
  public List<Session> getSuccessfulList() {
    // Returns the stored list itself, which may be null, so adding to the returned list changes
    // this response.
    return successfulList;
  }

  public void setSuccessfulList(List<Session> successfulList) {
    this.successfulList = successfulList;
  }

  public CreateSessionsResponse unsuccessfulList(List<UnsuccessfulCreateSessionRequestData> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public CreateSessionsResponse addUnsuccessfulListItem(UnsuccessfulCreateSessionRequestData unsuccessfulListItem) {
    if (this.unsuccessfulList == null) {
      this.unsuccessfulList = new ArrayList<UnsuccessfulCreateSessionRequestData>();
    }
    this.unsuccessfulList.add(unsuccessfulListItem);
    return this;
  }

   /**
   * The array of sessions that cannot be created
   * @return unsuccessfulList
  **/
  @Schema(description = "The array of sessions that cannot be created")
  public List<UnsuccessfulCreateSessionRequestData> getUnsuccessfulList() {
    return unsuccessfulList;
  }

  public void setUnsuccessfulList(List<UnsuccessfulCreateSessionRequestData> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class comparison means an instance of a subclass is never equal to this one, even
    // with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateSessionsResponse createSessionsResponse = (CreateSessionsResponse) o;
    // Objects.equals treats two nulls as equal but a null list and an empty list as different, so
    // a response whose list was never created does not equal one whose list is empty.
    return Objects.equals(this.requestId, createSessionsResponse.requestId) &&
        Objects.equals(this.successfulList, createSessionsResponse.successfulList) &&
        Objects.equals(this.unsuccessfulList, createSessionsResponse.unsuccessfulList);
  }

  @Override
  public int hashCode() {
    return Objects.hash(requestId, successfulList, unsuccessfulList);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateSessionsResponse {\n");
    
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
    // A null field prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
