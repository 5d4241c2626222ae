package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The servers to describe; no ids means every server */
public class DescribeServersRequestData {
  @SerializedName("ServerIds")
  private List<String> serverIds = null;

  public DescribeServersRequestData serverIds(List<String> serverIds) {
    this.serverIds = serverIds;
    return this;
  }

  public List<String> getServerIds() {
    return serverIds;
  }
}
