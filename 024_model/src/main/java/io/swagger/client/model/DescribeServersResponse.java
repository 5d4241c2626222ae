/*
 * Holds the described servers as a list under the JSON key "Servers", which stays null until set
 * through the chaining servers method.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The response to a describeServers request */
public class DescribeServersResponse {
  @SerializedName("Servers")
  private List<Server> servers = null;

  public DescribeServersResponse servers(List<Server> servers) {
    this.servers = servers;
    return this;
  }

  public List<Server> getServers() {
    return servers;
  }
}
