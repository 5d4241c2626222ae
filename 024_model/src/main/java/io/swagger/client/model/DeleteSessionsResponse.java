/*
 * Carries the reply to a batch session-deletion call: a request id, a list of per-session success
 * entries and a list of per-session failure entries. Gson maps the capitalised JSON keys onto the
 * fields. Code that builds a reply by hand can chain the fluent setters, each of which returns the
 * same instance. The lists are created only on demand, so a null list means nothing was set or
 * appended, and equals and hashCode treat that as different from an empty list.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The response to a deleteSessions request
 */
@Schema(description = "The response to a deleteSessions request")

public class DeleteSessionsResponse {
  @SerializedName("RequestId")
  private String requestId = null;

  /**
   * Holds a null list until successfulList, setSuccessfulList or addSuccessfulListItem supplies
   * one.
   */
  @SerializedName("SuccessfulList")
  private List<DeleteSessionSuccessfulResponse> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<DeleteSessionUnsuccessfulResponse> unsuccessfulList = null;

  public DeleteSessionsResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * DeleteSessions request id
   * @return requestId
  **/
  @Schema(description = "DeleteSessions request id")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public DeleteSessionsResponse successfulList(List<DeleteSessionSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  /**
   * Appends one entry, creating an ArrayList first when none exists; for example, two calls on a
   * fresh instance leave a two-element list. If a list was set earlier, the item goes into that
   * same list object, so whoever passed it in sees the new entry too.
   */
  public DeleteSessionsResponse addSuccessfulListItem(DeleteSessionSuccessfulResponse successfulListItem) {
    if (this.successfulList == null) {
      this.successfulList = new ArrayList<DeleteSessionSuccessfulResponse>();
    }
    this.successfulList.add(successfulListItem);
    return this;
  }

   /**
   * The array of sessions that are in process of being deleted
   * @return successfulList
  **/
  @Schema(description = "The array of sessions that are in process of being deleted")
  public List<DeleteSessionSuccessfulResponse> getSuccessfulList() {
    return successfulList;
  }

  /**
   * Performs the same assignment as successfulList but returns void, giving the field a plain
   * get/set pair.
   */
  public void setSuccessfulList(List<DeleteSessionSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
  }

  public DeleteSessionsResponse unsuccessfulList(List<DeleteSessionUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public DeleteSessionsResponse addUnsuccessfulListItem(DeleteSessionUnsuccessfulResponse unsuccessfulListItem) {
    // Uses the same lazy creation as the successful list; when the list is the ArrayList made
    // here, a null argument is stored as an element rather than rejected.
    if (this.unsuccessfulList == null) {
      this.unsuccessfulList = new ArrayList<DeleteSessionUnsuccessfulResponse>();
    }
    this.unsuccessfulList.add(unsuccessfulListItem);
    return this;
  }

   /**
   * The array of sessions that cannot be deleted
   * @return unsuccessfulList
  **/
  @Schema(description = "The array of sessions that cannot be deleted")
  public List<DeleteSessionUnsuccessfulResponse> getUnsuccessfulList() {
    return unsuccessfulList;
  }

  public void setUnsuccessfulList(List<DeleteSessionUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DeleteSessionsResponse deleteSessionsResponse = (DeleteSessionsResponse) o;
    return Objects.equals(this.requestId, deleteSessionsResponse.requestId) &&
        Objects.equals(this.successfulList, deleteSessionsResponse.successfulList) &&
        Objects.equals(this.unsuccessfulList, deleteSessionsResponse.unsuccessfulList);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal responses share a hash code.
    // Because the lists are held by reference, changing one after the response has been put in a
    // hash-based collection changes its hash.
    return Objects.hash(requestId, successfulList, unsuccessfulList);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DeleteSessionsResponse {\n");
    
    // Each value goes through toIndentedString so that a nested object whose own toString spans
    // several lines stays indented under this block.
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
    return o.toString().replace("\n", "\n    ");
  }
}
