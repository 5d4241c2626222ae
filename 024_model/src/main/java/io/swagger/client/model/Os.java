/*
 * Describes a host's operating system as five independent strings: family, name, version, kernel
 * version and build number, each mapped from its JSON key. None is parsed or checked, so version
 * values are compared as text, not numerically. Built with the fluent methods or setters, it feeds
 * value equality, hashing and an indented toString that a containing Host nests inside its own
 * output.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "The entity representing operating system information")
public class Os {
  @SerializedName("Family")
  private String family = null;

  @SerializedName("Name")
  private String name = null;

  @SerializedName("Version")
  private String version = null;

  /**
   * Kept apart from version; either may be null independently, since no field depends on another.
   */
  @SerializedName("KernelVersion")
  private String kernelVersion = null;

  @SerializedName("BuildNumber")
  private String buildNumber = null;

  public Os family(String family) {
    this.family = family;
    return this;
  }

  @Schema(description = "The os family")
  public String getFamily() {
    return family;
  }

  public void setFamily(String family) {
    this.family = family;
  }

  public Os name(String name) {
    this.name = name;
    return this;
  }

  @Schema(description = "The os name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Os version(String version) {
    this.version = version;
    return this;
  }

  @Schema(description = "The os version")
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Os kernelVersion(String kernelVersion) {
    this.kernelVersion = kernelVersion;
    return this;
  }

  @Schema(description = "The kernel version")
  public String getKernelVersion() {
    return kernelVersion;
  }

  public void setKernelVersion(String kernelVersion) {
    this.kernelVersion = kernelVersion;
  }

  public Os buildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
    return this;
  }

  @Schema(description = "The build number")
  public String getBuildNumber() {
    return buildNumber;
  }

  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Os os = (Os) o;
    // All five strings must match exactly, and as text "10.0" and "10.00" differ, so two reports
    // of the same system that format a version differently are unequal.
    return Objects.equals(this.family, os.family) &&
        Objects.equals(this.name, os.name) &&
        Objects.equals(this.version, os.version) &&
        Objects.equals(this.kernelVersion, os.kernelVersion) &&
        Objects.equals(this.buildNumber, os.buildNumber);
  }

  @Override
  public int hashCode() {
    // Built from the same five fields as equals; changing any of them after the object is stored
    // in a hashed collection breaks its lookup.
    return Objects.hash(family, name, version, kernelVersion, buildNumber);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Os {\n");
    sb.append("    family: ").append(toIndentedString(family)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    kernelVersion: ").append(toIndentedString(kernelVersion)).append("\n");
    sb.append("    buildNumber: ").append(toIndentedString(buildNumber)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Replaces each newline with a newline plus four spaces so multi-line values stay under their
   * label; null gives the text null.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
