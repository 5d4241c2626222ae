/*
 * Reports a server that was opened, carrying only its id from the JSON key ServerId; the id alone
 * decides equality and hash, and toString prints it in the same indented layout as the other model
 * classes.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a server successfully open")
public class OpenServerSuccessfulResponse {
  @SerializedName("ServerId")
  private String serverId = null;

  public OpenServerSuccessfulResponse serverId(String serverId) {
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

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OpenServerSuccessfulResponse openServerSuccessfulResponse = (OpenServerSuccessfulResponse) o;
    // A null id on both sides counts as equal, so two empty responses are equal.
    return Objects.equals(this.serverId, openServerSuccessfulResponse.serverId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(serverId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OpenServerSuccessfulResponse {\n");
    sb.append("    serverId: ").append(toIndentedString(serverId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * A null id prints as the text null; any newline inside the id is followed by four spaces of
   * indent.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
