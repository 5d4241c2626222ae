/*
 * Holds the reply to a request to close servers: a request id plus two lists, one of servers
 * closed and one of servers that could not be closed. Each field is read from the JSON key named
 * in its SerializedName. A list is either replaced whole by the fluent method or setter, or grown
 * one entry at a time by the add...Item method, which creates an ArrayList on first use. Lists are
 * stored by reference, not copied, so a caller who later changes a list it passed in changes this
 * object too. equals, hashCode and toString cover all three fields.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The response to a closeServers request
 */
@Schema(description = "The response to a closeServers request")

public class CloseServersResponse {
  @SerializedName("RequestId")
  private String requestId = null;

  @SerializedName("SuccessfulList")
  private List<CloseServerSuccessfulResponse> successfulList = null;

  @SerializedName("UnsuccessfulList")
  private List<CloseServerUnsuccessfulResponse> unsuccessfulList = null;

  public CloseServersResponse requestId(String requestId) {
    this.requestId = requestId;
    return this;
  }

   /**
   * CloseServers request id
   * @return requestId
  **/
  @Schema(description = "CloseServers request id")
  public String getRequestId() {
    return requestId;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public CloseServersResponse successfulList(List<CloseServerSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
    return this;
  }

  public CloseServersResponse addSuccessfulListItem(CloseServerSuccessfulResponse successfulListItem) {
    // Lazy creation lets a caller add the first item without setting a list; after
    // successfulList(x), items are added into x itself.
    if (this.successfulList == null) {
      this.successfulList = new ArrayList<CloseServerSuccessfulResponse>();
    }
    this.successfulList.add(successfulListItem);
    return this;
  }

   /**
   * The array of servers successfully closed
   * @return successfulList
  **/
  @Schema(description = "The array of servers successfully closed")
  public List<CloseServerSuccessfulResponse> getSuccessfulList() {
    return successfulList;
  }

  public void setSuccessfulList(List<CloseServerSuccessfulResponse> successfulList) {
    this.successfulList = successfulList;
  }

  public CloseServersResponse unsuccessfulList(List<CloseServerUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
    return this;
  }

  public CloseServersResponse addUnsuccessfulListItem(CloseServerUnsuccessfulResponse unsuccessfulListItem) {
    if (this.unsuccessfulList == null) {
      this.unsuccessfulList = new ArrayList<CloseServerUnsuccessfulResponse>();
    }
    this.unsuccessfulList.add(unsuccessfulListItem);
    return this;
  }

   /**
   * The array of servers that cannot be closed
   * @return unsuccessfulList
  **/
  @Schema(description = "The array of servers that cannot be closed")
  public List<CloseServerUnsuccessfulResponse> getUnsuccessfulList() {
    return unsuccessfulList;
  }

  public void setUnsuccessfulList(List<CloseServerUnsuccessfulResponse> unsuccessfulList) {
    this.unsuccessfulList = unsuccessfulList;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CloseServersResponse closeServersResponse = (CloseServersResponse) o;
    // List equality depends on order: the same closed servers listed in a different order make two
    // responses unequal.
    return Objects.equals(this.requestId, closeServersResponse.requestId) &&
        Objects.equals(this.successfulList, closeServersResponse.successfulList) &&
        Objects.equals(this.unsuccessfulList, closeServersResponse.unsuccessfulList);
  }

  @Override
  public int hashCode() {
    return Objects.hash(requestId, successfulList, unsuccessfulList);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CloseServersResponse {\n");
    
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
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Element text spanning several lines is shifted four spaces, so it stays under its label in
    // the outer block.
    return o.toString().replace("\n", "\n    ");
  }

}
