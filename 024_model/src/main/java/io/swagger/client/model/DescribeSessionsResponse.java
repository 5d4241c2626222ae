/*
 * Holds the described sessions as a list under the JSON key "Sessions", which stays null until set
 * through the chaining sessions method; equals is not overridden.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The response to a describeSessions request */
public class DescribeSessionsResponse {
  @SerializedName("Sessions")
  private List<Session> sessions = null;

  public DescribeSessionsResponse sessions(List<Session> sessions) {
    this.sessions = sessions;
    return this;
  }

  public List<Session> getSessions() {
    return sessions;
  }
}
