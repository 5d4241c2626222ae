/*
 * Models the reply to a batch request that opens servers, holding a request id together with lists
 * of per-server successes and per-server failures. Gson binds each field to its capitalised JSON
 * key. Instances can be filled by deserialisation, by chained fluent calls or by appending single
 * items. The two lists are created lazily, so a null list and an empty list are distinct states
 * that equals, hashCode and toString all reflect.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The response to an openServers request
 */
@Schema(description = "The response to an openServers request")

public class OpenServersResponse {
  @SerializedName("RequestId")
  private String requestId = null;

  /**
   * Deserialised from "SuccessfulList"; null both when the key is absent and before any item is
   * added by hand.
   */
  @SerializedName("SuccessfulList")
  private List<OpenServerSuccessfulResponse> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<OpenServerUnsuccessfulResponse> unsuccessfulList = null;

  public OpenServersResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * OpenServers request id
   * @return requestId
  **/
  @Schema(description = "OpenServers request id")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  /**
   * Replaces any existing list wholesale, dropping items appended earlier, and keeps a reference
   * to the argument, which may be null.
   */
  public OpenServersResponse successfulList(List<OpenServerSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  public OpenServersResponse addSuccessfulListItem(OpenServerSuccessfulResponse successfulListItem) {
    // Creates the list only on the first append; subsequent appends reuse it, so order of calls
    // equals order of items.
    if (this.successfulList == null) {
      this.successfulList = new ArrayList<OpenServerSuccessfulResponse>();
    }
    this.successfulList.add(successfulListItem);
    return this;
  }

   /**
   * The array of servers successfully open
   * @return successfulList
  **/
  @Schema(description = "The array of servers successfully open")
  public List<OpenServerSuccessfulResponse> getSuccessfulList() {
    // Hands out the internal list, so edits through the returned reference alter this response and
    // its hash code.
    return successfulList;
  }

  public void setSuccessfulList(List<OpenServerSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
  }

  public OpenServersResponse unsuccessfulList(List<OpenServerUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public OpenServersResponse addUnsuccessfulListItem(OpenServerUnsuccessfulResponse unsuccessfulListItem) {
    if (this.unsuccessfulList == null) {
      this.unsuccessfulList = new ArrayList<OpenServerUnsuccessfulResponse>();
    }
    this.unsuccessfulList.add(unsuccessfulListItem);
    return this;
  }

   /**
   * The array of servers that cannot be open
   * @return unsuccessfulList
  **/
  @Schema(description = "The array of servers that cannot be open")
  public List<OpenServerUnsuccessfulResponse> getUnsuccessfulList() {
    return unsuccessfulList;
  }

  /**
   * Passing null here returns the field to its initial state, which addUnsuccessfulListItem will
   * later replace with a new ArrayList.
   */
  public void setUnsuccessfulList(List<OpenServerUnsuccessfulResponse> unsuccessfulList) {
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
    OpenServersResponse openServersResponse = (OpenServersResponse) o;
    // Lists compare element by element in order, so the same servers in a different order make two
    // responses unequal.
    return Objects.equals(this.requestId, openServersResponse.requestId) &&
        Objects.equals(this.successfulList, openServersResponse.successfulList) &&
        Objects.equals(this.unsuccessfulList, openServersResponse.unsuccessfulList);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals so that equal responses always produce the same hash.
    return Objects.hash(requestId, successfulList, unsuccessfulList);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OpenServersResponse {\n");
    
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
    // Only line breaks are changed; a single-line value such as a request id is returned unchanged
    // apart from its toString conversion.
    return o.toString().replace("\n", "\n    ");
  }
}
