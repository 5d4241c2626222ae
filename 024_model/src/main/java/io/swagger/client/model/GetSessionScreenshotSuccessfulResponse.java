/*
 * Gson model of a retrieved screenshot with three string fields under the JSON keys "SessionId",
 * "Format" and "Data". Each field has a chaining setter that returns this, a getter and a plain
 * setter, so a response can be built in one expression such as new
 * GetSessionScreenshotSuccessfulResponse().sessionId("s1").format("png").data(encoded). equals and
 * hashCode cover all three fields, and toString prints one indented line per field.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a session screenshot successfully retrieved")
public class GetSessionScreenshotSuccessfulResponse {
  @SerializedName("SessionId")
  private String sessionId = null;

  @SerializedName("Format")
  private String format = null;

  /**
   * The image is held as a string, so equality and hashing compare the whole encoded text.
   */
  @SerializedName("Data")
  private String data = null;

  public GetSessionScreenshotSuccessfulResponse sessionId(String sessionId) {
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

  public GetSessionScreenshotSuccessfulResponse format(String format) {
    this.format = format;
    return this;
  }

  @Schema(description = "The image format, e.g. png")
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public GetSessionScreenshotSuccessfulResponse data(String data) {
    this.data = data;
    return this;
  }

  @Schema(description = "The image, base64 encoded")
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GetSessionScreenshotSuccessfulResponse getSessionScreenshotSuccessfulResponse = (GetSessionScreenshotSuccessfulResponse) o;
    // Equal only when the id, format and data all match, nulls included.
    return Objects.equals(this.sessionId, getSessionScreenshotSuccessfulResponse.sessionId) &&
        Objects.equals(this.format, getSessionScreenshotSuccessfulResponse.format) &&
        Objects.equals(this.data, getSessionScreenshotSuccessfulResponse.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, format, data);
  }

  /**
   * The data field is printed in full, so a large image gives a long string.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GetSessionScreenshotSuccessfulResponse {\n");
    sb.append("    sessionId: ").append(toIndentedString(sessionId)).append("\n");
    sb.append("    format: ").append(toIndentedString(format)).append("\n");
    sb.append("    data: ").append(toIndentedString(data)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Null prints as "null", and four spaces follow each inner newline.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
