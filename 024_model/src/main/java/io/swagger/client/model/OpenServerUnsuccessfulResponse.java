/*
 * Reports a server that could not be opened: its id plus a free-text failure reason, both strings
 * read from ServerId and FailureReason. It mirrors the successful response class but is a separate
 * type, so a success and a failure with the same id are never equal, since equals checks getClass
 * first.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a server that cannot be open")
public class OpenServerUnsuccessfulResponse {
  @SerializedName("ServerId")
  private String serverId = null;

  /**
   * May be null when the JSON omits FailureReason; nothing here requires a reason to be present.
   */
  @SerializedName("FailureReason")
  private String failureReason = null;

  public OpenServerUnsuccessfulResponse serverId(String serverId) {
    this.serverId = serverId;
    return this;
  }

  @Schema(description = "The id of the server")
  public String getServerId() {
    return serverId;
  }

  public void setServerId(String serverId) {
    this.serverId = serverId;
  }

  public OpenServerUnsuccessfulResponse failureReason(String failureReason) {
    this.failureReason = failureReason;
    return this;
  }

  @Schema(description = "The reason of the failure")
  public String getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(String failureReason) {
    this.failureReason = failureReason;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OpenServerUnsuccessfulResponse openServerUnsuccessfulResponse = (OpenServerUnsuccessfulResponse) o;
    // Both fields must match, so the same server failing for two different reasons gives two
    // unequal responses.
    return Objects.equals(this.serverId, openServerUnsuccessfulResponse.serverId) &&
        Objects.equals(this.failureReason, openServerUnsuccessfulResponse.failureReason);
  }

  @Override
  public int hashCode() {
    // Keeps the same two fields as equals so equal responses hash alike.
    return Objects.hash(serverId, failureReason);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OpenServerUnsuccessfulResponse {\n");
    sb.append("    serverId: ").append(toIndentedString(serverId)).append("\n");
    sb.append("    failureReason: ").append(toIndentedString(failureReason)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
