package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The sessions to describe; no ids means every session */
public class DescribeSessionsRequestData {
  @SerializedName("SessionIds")
  private List<String> sessionIds = null;

  public DescribeSessionsRequestData sessionIds(List<String> sessionIds) {
    this.sessionIds = sessionIds;
    return this;
  }

  public List<String> getSessionIds() {
    return sessionIds;
  }
}
