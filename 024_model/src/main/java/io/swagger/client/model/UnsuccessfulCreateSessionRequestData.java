/*
 * Pairs a create-session request that failed with the reason text, both mapped by Gson from the
 * JSON keys CreateSessionRequestData and FailureReason. Both fields start null and are set through
 * fluent or plain setters. equals and hashCode compare both fields, so two instances match only
 * when the nested requests are equal by that type's equals and the reasons match.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a create session request that failed")
public class UnsuccessfulCreateSessionRequestData {
  @SerializedName("CreateSessionRequestData")
  private CreateSessionRequestData createSessionRequestData = null;

  @SerializedName("FailureReason")
  private String failureReason = null;

  /**
   * Returns this, so the request and the reason can be set in one chain.
   */
  public UnsuccessfulCreateSessionRequestData createSessionRequestData(CreateSessionRequestData createSessionRequestData) {
    this.createSessionRequestData = createSessionRequestData;
    return this;
  }

  @Schema(description = "The original request")
  public CreateSessionRequestData getCreateSessionRequestData() {
    return createSessionRequestData;
  }

  public void setCreateSessionRequestData(CreateSessionRequestData createSessionRequestData) {
    this.createSessionRequestData = createSessionRequestData;
  }

  public UnsuccessfulCreateSessionRequestData failureReason(String failureReason) {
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
    // The cast cannot fail here, since the getClass check above has already ruled out any other
    // class.
    UnsuccessfulCreateSessionRequestData unsuccessfulCreateSessionRequestData = (UnsuccessfulCreateSessionRequestData) o;
    return Objects.equals(this.createSessionRequestData, unsuccessfulCreateSessionRequestData.createSessionRequestData) &&
        Objects.equals(this.failureReason, unsuccessfulCreateSessionRequestData.failureReason);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null fields, so an instance with nothing set still hashes without
    // error. It stays consistent with equals because both use the same two fields.
    return Objects.hash(createSessionRequestData, failureReason);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UnsuccessfulCreateSessionRequestData {\n");
    sb.append("    createSessionRequestData: ").append(toIndentedString(createSessionRequestData)).append("\n");
    sb.append("    failureReason: ").append(toIndentedString(failureReason)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // A nested request that prints over several lines gets each following line indented, so it
    // sits under the createSessionRequestData label.
    return o.toString().replace("\n", "\n    ");
  }
}
