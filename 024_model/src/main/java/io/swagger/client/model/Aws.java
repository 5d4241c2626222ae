/*
 * Holds four optional text values about a host's cloud placement: region, instance type, instance
 * id and image id. Each field is bound to a capitalised JSON key by a Gson SerializedName and is
 * null until set. A value can be set with a fluent method that returns this, so calls chain, or
 * with a plain setter. equals, hashCode and toString read the same four fields, so two objects
 * with matching values compare equal and hash alike.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The entity representing aws information
 */
@Schema(description = "The entity representing aws information")

public class Aws {
  /**
   * The JSON key differs in case from the field name; renaming the field leaves the wire name
   * unchanged, while editing this annotation changes which key is read and written.
   */
  @SerializedName("Region")
  private String region = null;

  @SerializedName("EC2InstanceType")
  private String ec2InstanceType = null;

  @SerializedName("EC2InstanceId")
  private String ec2InstanceId = null;

  @SerializedName("EC2ImageId")
  private String ec2ImageId = null;

  /**
   * Fluent form of setRegion: it stores the value and returns this instance, so several setters
   * chain in one expression.
   */
  public Aws region(String region) {
    this.region = region;
    return this;
  }

   /**
   * The AWS region
   * @return region
  **/
  @Schema(description = "The AWS region")
  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public Aws ec2InstanceType(String ec2InstanceType) {
    this.ec2InstanceType = ec2InstanceType;
    return this;
  }

   /**
   * The AWS EC2 instance type
   * @return ec2InstanceType
  **/
  @Schema(description = "The AWS EC2 instance type")
  public String getEc2InstanceType() {
    return ec2InstanceType;
  }

  public void setEc2InstanceType(String ec2InstanceType) {
    this.ec2InstanceType = ec2InstanceType;
  }

  public Aws ec2InstanceId(String ec2InstanceId) {
    this.ec2InstanceId = ec2InstanceId;
    return this;
  }

   /**
   * The AWS EC2 instance id
   * @return ec2InstanceId
  **/
  @Schema(description = "The AWS EC2 instance id")
  public String getEc2InstanceId() {
    return ec2InstanceId;
  }

  public void setEc2InstanceId(String ec2InstanceId) {
    this.ec2InstanceId = ec2InstanceId;
  }

  public Aws ec2ImageId(String ec2ImageId) {
    this.ec2ImageId = ec2ImageId;
    return this;
  }

   /**
   * The AWS EC2 image id
   * @return ec2ImageId
  **/
  @Schema(description = "The AWS EC2 image id")
  public String getEc2ImageId() {
    return ec2ImageId;
  }

  public void setEc2ImageId(String ec2ImageId) {
    this.ec2ImageId = ec2ImageId;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Using getClass rather than instanceof means a subclass instance never equals an Aws, which
    // keeps equals symmetric; null fields match null through Objects.equals.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Aws aws = (Aws) o;
    return Objects.equals(this.region, aws.region) &&
        Objects.equals(this.ec2InstanceType, aws.ec2InstanceType) &&
        Objects.equals(this.ec2InstanceId, aws.ec2InstanceId) &&
        Objects.equals(this.ec2ImageId, aws.ec2ImageId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(region, ec2InstanceType, ec2InstanceId, ec2ImageId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Aws {\n");
    
    sb.append("    region: ").append(toIndentedString(region)).append("\n");
    sb.append("    ec2InstanceType: ").append(toIndentedString(ec2InstanceType)).append("\n");
    sb.append("    ec2InstanceId: ").append(toIndentedString(ec2InstanceId)).append("\n");
    sb.append("    ec2ImageId: ").append(toIndentedString(ec2ImageId)).append("\n");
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
    // Indents nested lines: "a\nb" becomes "a\n    b", so a multi-line value lines up under its
    // field label.
    return o.toString().replace("\n", "\n    ");
  }

}
