/*
 * Holds one Key/Value string pair, the element type of a Server's tags, with fluent and bean-style
 * setters, value-based equality and an indented toString.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing a key value pair")
public class KeyValuePair {
  @SerializedName("Key")
  private String key = null;

  @SerializedName("Value")
  private String value = null;

  public KeyValuePair key(String key) {
    this.key = key;
    return this;
  }

  @Schema(description = "The key")
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public KeyValuePair value(String value) {
    this.value = value;
    return this;
  }

  @Schema(description = "The value")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KeyValuePair keyValuePair = (KeyValuePair) o;
    // Both parts must match; null matches only null, so a pair with a null value differs from one
    // with an empty value.
    return Objects.equals(this.key, keyValuePair.key) &&
        Objects.equals(this.value, keyValuePair.value);
  }

  @Override
  public int hashCode() {
    // Objects.hash seeds with 1 and multiplies by 31 per field, so a pair with both fields null
    // hashes to 31 * 31 = 961.
    return Objects.hash(key, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class KeyValuePair {\n");
    sb.append("    key: ").append(toIndentedString(key)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Returns "null" for a missing field and pushes continuation lines of multi-line values four
   * spaces right.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
