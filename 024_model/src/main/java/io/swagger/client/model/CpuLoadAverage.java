package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The entity representing cpu load average information
 */
@Schema(description = "The entity representing cpu load average information")

public class CpuLoadAverage {
  /**
   * Boxed Float so a load that was not reported stays null and is not confused with a load of 0.0.
   */
  @SerializedName("OneMinute")
  private Float oneMinute = null;

  @SerializedName("FiveMinutes")
  private Float fiveMinutes = null;

  @SerializedName("FifteenMinutes")
  private Float fifteenMinutes = null;

  public CpuLoadAverage oneMinute(Float oneMinute) {
    this.oneMinute = oneMinute;
    return this;
  }

   /**
   * The average load in the last minute of the cpu
   * @return oneMinute
  **/
  @Schema(description = "The average load in the last minute of the cpu")
  public Float getOneMinute() {
    return oneMinute;
  }

  public void setOneMinute(Float oneMinute) {
    this.oneMinute = oneMinute;
  }

  public CpuLoadAverage fiveMinutes(Float fiveMinutes) {
    this.fiveMinutes = fiveMinutes;
    return this;
  }

   /**
   * The average load in the last 5 minutes of the cpu
   * @return fiveMinutes
  **/
  @Schema(description = "The average load in the last 5 minutes of the cpu")
  public Float getFiveMinutes() {
    return fiveMinutes;
  }

  public void setFiveMinutes(Float fiveMinutes) {
    this.fiveMinutes = fiveMinutes;
  }

  public CpuLoadAverage fifteenMinutes(Float fifteenMinutes) {
    this.fifteenMinutes = fifteenMinutes;
    return this;
  }

   /**
   * The average load in the last 15 minutes of the cpu
   * @return fifteenMinutes
  **/
  @Schema(description = "The average load in the last 15 minutes of the cpu")
  public Float getFifteenMinutes() {
    return fifteenMinutes;
  }

  public void setFifteenMinutes(Float fifteenMinutes) {
    this.fifteenMinutes = fifteenMinutes;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CpuLoadAverage cpuLoadAverage = (CpuLoadAverage) o;
    // Float.equals compares bit patterns: NaN equals NaN, yet 0.0f and -0.0f are unequal, unlike
    // the == operator.
    return Objects.equals(this.oneMinute, cpuLoadAverage.oneMinute) &&
        Objects.equals(this.fiveMinutes, cpuLoadAverage.fiveMinutes) &&
        Objects.equals(this.fifteenMinutes, cpuLoadAverage.fifteenMinutes);
  }

  @Override
  public int hashCode() {
    // The hash follows the same Float.equals rules, so objects that compare equal always hash
    // alike.
    return Objects.hash(oneMinute, fiveMinutes, fifteenMinutes);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CpuLoadAverage {\n");
    
    // null fields print as "null"; a load of 1.5 prints as "1.5".
    sb.append("    oneMinute: ").append(toIndentedString(oneMinute)).append("\n");
    sb.append("    fiveMinutes: ").append(toIndentedString(fiveMinutes)).append("\n");
    sb.append("    fifteenMinutes: ").append(toIndentedString(fifteenMinutes)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
