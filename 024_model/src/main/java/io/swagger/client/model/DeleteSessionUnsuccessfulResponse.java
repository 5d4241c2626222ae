/*
 * Gson model of a session that could not be deleted, pairing the session id with a failure reason
 * under the JSON keys "SessionId" and "FailureReason". Each field has a chaining setter that
 * returns this, a getter and a plain setter. equals and hashCode use both fields together, and
 * toString prints each field on its own indented line.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a session that cannot be deleted")
public class DeleteSessionUnsuccessfulResponse {
  @SerializedName("SessionId")
  private String sessionId = null;

  /**
   * Null until set; Objects.equals and Objects.hash accept null, so an unset reason still compares
   * and hashes.
   */
  @SerializedName("FailureReason")
  private String failureReason = null;

  public DeleteSessionUnsuccessfulResponse sessionId(String sessionId) {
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

  public DeleteSessionUnsuccessfulResponse failureReason(String failureReason) {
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
    DeleteSessionUnsuccessfulResponse deleteSessionUnsuccessfulResponse = (DeleteSessionUnsuccessfulResponse) o;
    // Two responses are equal only when both the id and the reason match, nulls included.
    return Objects.equals(this.sessionId, deleteSessionUnsuccessfulResponse.sessionId) &&
        Objects.equals(this.failureReason, deleteSessionUnsuccessfulResponse.failureReason);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, failureReason);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DeleteSessionUnsuccessfulResponse {\n");
    sb.append("    sessionId: ").append(toIndentedString(sessionId)).append("\n");
    sb.append("    failureReason: ").append(toIndentedString(failureReason)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Null prints as "null", and a multi-line value has its inner lines indented four spaces so they
   * sit under the field name.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
