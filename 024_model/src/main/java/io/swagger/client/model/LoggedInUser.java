/*
 * Wraps the name of one user logged in to a host, read from the JSON key Username, with value
 * equality on that single field.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a user logged in to a host")
public class LoggedInUser {
  @SerializedName("Username")
  private String username = null;

  public LoggedInUser username(String username) {
    this.username = username;
    return this;
  }

  @Schema(description = "The name of the user")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LoggedInUser loggedInUser = (LoggedInUser) o;
    // Equality rests only on username, so two entries with the same name are equal and collapse
    // into one in a Set.
    return Objects.equals(this.username, loggedInUser.username);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the single field in an array, so the result is 31 + username.hashCode(),
    // and 31 when username is null, not the string's own hash.
    return Objects.hash(username);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoggedInUser {\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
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
