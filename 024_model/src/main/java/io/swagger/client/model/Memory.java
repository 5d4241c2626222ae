/*
 * Carries a total and a used byte count for memory, as boxed Long values so an absent JSON number
 * stays null rather than becoming 0.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing memory information")
public class Memory {
  @SerializedName("TotalBytes")
  private Long totalBytes = null;

  @SerializedName("UsedBytes")
  private Long usedBytes = null;

  public Memory totalBytes(Long totalBytes) {
    this.totalBytes = totalBytes;
    return this;
  }

  @Schema(description = "The total memory in bytes")
  public Long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(Long totalBytes) {
    this.totalBytes = totalBytes;
  }

  public Memory usedBytes(Long usedBytes) {
    this.usedBytes = usedBytes;
    return this;
  }

  @Schema(description = "The used memory in bytes")
  public Long getUsedBytes() {
    return usedBytes;
  }

  public void setUsedBytes(Long usedBytes) {
    this.usedBytes = usedBytes;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Memory memory = (Memory) o;
    // Objects.equals compares the Long values with Long.equals, not ==, so two separately boxed
    // 4294967296 values still match.
    return Objects.equals(this.totalBytes, memory.totalBytes) &&
        Objects.equals(this.usedBytes, memory.usedBytes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(totalBytes, usedBytes);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Memory {\n");
    sb.append("    totalBytes: ").append(toIndentedString(totalBytes)).append("\n");
    sb.append("    usedBytes: ").append(toIndentedString(usedBytes)).append("\n");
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
