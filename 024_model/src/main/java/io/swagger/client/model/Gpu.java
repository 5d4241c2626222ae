/*
 * Gson model of a GPU's vendor and model name under the JSON keys "Vendor" and "ModelName", each
 * with a chaining setter, a getter and a plain setter. Two instances are equal when both strings
 * match, and hashCode uses the same pair so equal instances hash alike.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing gpu information")
public class Gpu {
  @SerializedName("Vendor")
  private String vendor = null;

  @SerializedName("ModelName")
  private String modelName = null;

  public Gpu vendor(String vendor) {
    this.vendor = vendor;
    return this;
  }

  @Schema(description = "The vendor of the gpu")
  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  /**
   * Returns this, e.g. new Gpu().vendor(v).modelName(m) sets both fields in one chain.
   */
  public Gpu modelName(String modelName) {
    this.modelName = modelName;
    return this;
  }

  @Schema(description = "The model name of the gpu")
  public String getModelName() {
    return modelName;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance is never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Gpu gpu = (Gpu) o;
    return Objects.equals(this.vendor, gpu.vendor) &&
        Objects.equals(this.modelName, gpu.modelName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(vendor, modelName);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Gpu {\n");
    sb.append("    vendor: ").append(toIndentedString(vendor)).append("\n");
    sb.append("    modelName: ").append(toIndentedString(modelName)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Null prints as "null", and inner newlines get four extra spaces.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
