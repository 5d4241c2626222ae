/*
 * Describes a processor with three text values (vendor, model name, architecture) and two counts
 * (number of CPUs, physical cores per CPU). Each field is bound to a JSON key by SerializedName
 * and is null until set. Fields are filled through chaining methods that return this or through
 * plain setters. No check is made on the values, so a zero or negative count is stored as given.
 * equals, hashCode and toString use the same five fields in the same order.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The entity representing cpu information
 */
@Schema(description = "The entity representing cpu information")

public class CpuInfo {
  @SerializedName("Vendor")
  private String vendor = null;

  @SerializedName("ModelName")
  private String modelName = null;

  @SerializedName("Architecture")
  private String architecture = null;

  /**
   * The boxed Integer lets an absent count stay null, distinct from 0; unboxing the getter's
   * result into an int throws NullPointerException while it is unset.
   */
  @SerializedName("NumberOfCpus")
  private Integer numberOfCpus = null;

  @SerializedName("PhysicalCoresPerCpu")
  private Integer physicalCoresPerCpu = null;

  public CpuInfo vendor(String vendor) {
    this.vendor = vendor;
    return this;
  }

   /**
   * The vendor of the cpu
   * @return vendor
  **/
  @Schema(description = "The vendor of the cpu")
  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public CpuInfo modelName(String modelName) {
    this.modelName = modelName;
    return this;
  }

   /**
   * The model name of the cpu
   * @return modelName
  **/
  @Schema(description = "The model name of the cpu")
  public String getModelName() {
    return modelName;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public CpuInfo architecture(String architecture) {
    this.architecture = architecture;
    return this;
  }

   /**
   * The architecture of the cpu
   * @return architecture
  **/
  @Schema(description = "The architecture of the cpu")
  public String getArchitecture() {
    return architecture;
  }

  public void setArchitecture(String architecture) {
    this.architecture = architecture;
  }

  /**
   * Stores the count and returns this; for example, new
   * CpuInfo().numberOfCpus(2).physicalCoresPerCpu(4) records two CPUs of four cores each.
   */
  public CpuInfo numberOfCpus(Integer numberOfCpus) {
    this.numberOfCpus = numberOfCpus;
    return this;
  }

   /**
   * The number of cpus
   * @return numberOfCpus
  **/
  @Schema(description = "The number of cpus")
  public Integer getNumberOfCpus() {
    return numberOfCpus;
  }

  public void setNumberOfCpus(Integer numberOfCpus) {
    this.numberOfCpus = numberOfCpus;
  }

  public CpuInfo physicalCoresPerCpu(Integer physicalCoresPerCpu) {
    this.physicalCoresPerCpu = physicalCoresPerCpu;
    return this;
  }

   /**
   * The physical core count per cpu
   * @return physicalCoresPerCpu
  **/
  @Schema(description = "The physical core count per cpu")
  public Integer getPhysicalCoresPerCpu() {
    return physicalCoresPerCpu;
  }

  public void setPhysicalCoresPerCpu(Integer physicalCoresPerCpu) {
    this.physicalCoresPerCpu = physicalCoresPerCpu;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CpuInfo cpuInfo = (CpuInfo) o;
    // Objects.equals treats two null fields as equal, so two freshly built CpuInfo objects compare
    // equal, while a null count never equals a count of 0.
    return Objects.equals(this.vendor, cpuInfo.vendor) &&
        Objects.equals(this.modelName, cpuInfo.modelName) &&
        Objects.equals(this.architecture, cpuInfo.architecture) &&
        Objects.equals(this.numberOfCpus, cpuInfo.numberOfCpus) &&
        Objects.equals(this.physicalCoresPerCpu, cpuInfo.physicalCoresPerCpu);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares; a field added to equals must be added here
    // too, so that equal objects keep equal hashes.
    return Objects.hash(vendor, modelName, architecture, numberOfCpus, physicalCoresPerCpu);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CpuInfo {\n");
    
    sb.append("    vendor: ").append(toIndentedString(vendor)).append("\n");
    sb.append("    modelName: ").append(toIndentedString(modelName)).append("\n");
    sb.append("    architecture: ").append(toIndentedString(architecture)).append("\n");
    sb.append("    numberOfCpus: ").append(toIndentedString(numberOfCpus)).append("\n");
    sb.append("    physicalCoresPerCpu: ").append(toIndentedString(physicalCoresPerCpu)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null, for example "    numberOfCpus: null", instead of
    // calling toString on null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
