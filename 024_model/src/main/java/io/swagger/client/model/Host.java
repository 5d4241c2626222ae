/*
 * Holds the host details reported for a server: operating system, memory, swap, Aws data, CPU info
 * and load average, GPUs and logged-in users, each mapped by Gson from the JSON key in its
 * @SerializedName. Every field starts null and stays null until a setter, a fluent method or
 * deserialisation fills it, so callers must null-check before reading nested values. The fluent
 * methods return this so a Host can be built in one chain, for example new Host().os(o).memory(m).
 * equals, hashCode and toString all walk the same eight fields, and toString nests the output of
 * each sub-object.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "The entity representing the host of a DCV server")
public class Host {
  @SerializedName("Os")
  private Os os = null;

  @SerializedName("Memory")
  private Memory memory = null;

  @SerializedName("Swap")
  private Swap swap = null;

  @SerializedName("Aws")
  private Aws aws = null;

  @SerializedName("CpuInfo")
  private CpuInfo cpuInfo = null;

  @SerializedName("CpuLoadAverage")
  private CpuLoadAverage cpuLoadAverage = null;

  /**
   * Holds the caller's list itself, not a copy: gpus(...) and setGpus assign the reference, so
   * later changes to that list show up here and in equals and hashCode.
   */
  @SerializedName("Gpus")
  private List<Gpu> gpus = null;

  @SerializedName("LoggedInUsers")
  private List<LoggedInUser> loggedInUsers = null;

  public Host os(Os os) {
    this.os = os;
    return this;
  }

  @Schema(description = "The operating system of the host")
  public Os getOs() {
    return os;
  }

  public void setOs(Os os) {
    this.os = os;
  }

  public Host memory(Memory memory) {
    this.memory = memory;
    return this;
  }

  @Schema(description = "The memory of the host")
  public Memory getMemory() {
    return memory;
  }

  public void setMemory(Memory memory) {
    this.memory = memory;
  }

  public Host swap(Swap swap) {
    this.swap = swap;
    return this;
  }

  @Schema(description = "The swap of the host")
  public Swap getSwap() {
    return swap;
  }

  public void setSwap(Swap swap) {
    this.swap = swap;
  }

  public Host aws(Aws aws) {
    this.aws = aws;
    return this;
  }

  @Schema(description = "The aws information of the host")
  public Aws getAws() {
    return aws;
  }

  public void setAws(Aws aws) {
    this.aws = aws;
  }

  public Host cpuInfo(CpuInfo cpuInfo) {
    this.cpuInfo = cpuInfo;
    return this;
  }

  @Schema(description = "The cpu information of the host")
  public CpuInfo getCpuInfo() {
    return cpuInfo;
  }

  public void setCpuInfo(CpuInfo cpuInfo) {
    this.cpuInfo = cpuInfo;
  }

  public Host cpuLoadAverage(CpuLoadAverage cpuLoadAverage) {
    this.cpuLoadAverage = cpuLoadAverage;
    return this;
  }

  @Schema(description = "The cpu load average of the host")
  public CpuLoadAverage getCpuLoadAverage() {
    return cpuLoadAverage;
  }

  public void setCpuLoadAverage(CpuLoadAverage cpuLoadAverage) {
    this.cpuLoadAverage = cpuLoadAverage;
  }

  public Host gpus(List<Gpu> gpus) {
    this.gpus = gpus;
    return this;
  }

  @Schema(description = "The gpus of the host")
  public List<Gpu> getGpus() {
    return gpus;
  }

  public void setGpus(List<Gpu> gpus) {
    this.gpus = gpus;
  }

  public Host loggedInUsers(List<LoggedInUser> loggedInUsers) {
    this.loggedInUsers = loggedInUsers;
    return this;
  }

  @Schema(description = "The users logged in to the host")
  public List<LoggedInUser> getLoggedInUsers() {
    return loggedInUsers;
  }

  public void setLoggedInUsers(List<LoggedInUser> loggedInUsers) {
    this.loggedInUsers = loggedInUsers;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // getClass() rather than instanceof means a subclass instance never equals a plain Host, which
    // keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Host host = (Host) o;
    // Objects.equals treats two nulls as equal, so two fresh hosts are equal; the lists compare
    // element by element in order, so the same GPUs in a different order make hosts unequal.
    return Objects.equals(this.os, host.os) &&
        Objects.equals(this.memory, host.memory) &&
        Objects.equals(this.swap, host.swap) &&
        Objects.equals(this.aws, host.aws) &&
        Objects.equals(this.cpuInfo, host.cpuInfo) &&
        Objects.equals(this.cpuLoadAverage, host.cpuLoadAverage) &&
        Objects.equals(this.gpus, host.gpus) &&
        Objects.equals(this.loggedInUsers, host.loggedInUsers);
  }

  @Override
  public int hashCode() {
    // Must use the same fields as equals; since every field is mutable, changing one after the
    // host goes into a HashSet or HashMap key leaves it in the wrong bucket.
    return Objects.hash(os, memory, swap, aws, cpuInfo, cpuLoadAverage, gpus, loggedInUsers);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Host {\n");
    sb.append("    os: ").append(toIndentedString(os)).append("\n");
    sb.append("    memory: ").append(toIndentedString(memory)).append("\n");
    sb.append("    swap: ").append(toIndentedString(swap)).append("\n");
    sb.append("    aws: ").append(toIndentedString(aws)).append("\n");
    sb.append("    cpuInfo: ").append(toIndentedString(cpuInfo)).append("\n");
    sb.append("    cpuLoadAverage: ").append(toIndentedString(cpuLoadAverage)).append("\n");
    sb.append("    gpus: ").append(toIndentedString(gpus)).append("\n");
    sb.append("    loggedInUsers: ").append(toIndentedString(loggedInUsers)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Indents every line after the first by four spaces so a nested object's multi-line toString
   * lines up inside this one: "class Os {\n    name: x\n}" becomes "class Os {\n        name: x\n
   * }". Null prints as the word null instead of throwing.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
