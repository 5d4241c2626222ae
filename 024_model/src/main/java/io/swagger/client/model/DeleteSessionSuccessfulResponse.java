/*
 * Gson model that carries one session id under the JSON key "SessionId", with chaining and plain
 * setters, value equality on that id and a multi-line toString.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a session that is in process of being deleted")
public class DeleteSessionSuccessfulResponse {
  /**
   * Null until set; equals, hashCode and toString accept null.
   */
  @SerializedName("SessionId")
  private String sessionId = null;

  /**
   * Returns this so it can start a chain, e.g. new
   * DeleteSessionSuccessfulResponse().sessionId("s1").
   */
  public DeleteSessionSuccessfulResponse sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  @Schema(description = "The id of the session")
  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance is never equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DeleteSessionSuccessfulResponse deleteSessionSuccessfulResponse = (DeleteSessionSuccessfulResponse) o;
    return Objects.equals(this.sessionId, deleteSessionSuccessfulResponse.sessionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DeleteSessionSuccessfulResponse {\n");
    sb.append("    sessionId: ").append(toIndentedString(sessionId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Null prints as "null", and four spaces follow each newline inside a value.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
