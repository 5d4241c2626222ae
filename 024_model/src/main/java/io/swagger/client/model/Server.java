/*
 * Describes a server as reported in JSON: where to reach it (id, ip, hostname, port, web URL
 * path), whether it is available and why not, counts of console and virtual sessions, the Host it
 * runs on and a list of KeyValuePair tags. Port stays a String exactly as received. A Server nests
 * a Host, which nests Os, Memory and the rest, so equals, hashCode and toString each recurse
 * through that whole tree. Fields are mutable and start null, filled through fluent methods,
 * setters or deserialisation.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "The entity representing a DCV server")
public class Server {
  /**
   * The constant names are the JSON values; toString() gives the name.
   */
  public enum AvailabilityEnum {
    AVAILABLE,
    UNAVAILABLE
  }

  /**
   * Gson reads an unknown reason string as null rather than failing, so a null here can mean
   * either no reason was sent or one this enum does not list.
   */
  public enum UnavailabilityReasonEnum {
    SERVER_FULL,
    SERVER_CLOSED,
    UNREACHABLE_AGENT,
    UNHEALTHY_DCV_SERVER,
    EXISTING_LOGGED_IN_USER,
    UNKNOWN
  }

  @SerializedName("Id")
  private String id = null;

  @SerializedName("Ip")
  private String ip = null;

  @SerializedName("Hostname")
  private String hostname = null;

  /**
   * Kept as a String, so nothing checks it is numeric or within 0 to 65535; callers that need a
   * number must parse it and handle failure.
   */
  @SerializedName("Port")
  private String port = null;

  @SerializedName("WebUrlPath")
  private String webUrlPath = null;

  @SerializedName("Availability")
  private AvailabilityEnum availability = null;

  /**
   * The code does not tie this to availability: a reason can be set while availability is
   * AVAILABLE, or be null while UNAVAILABLE.
   */
  @SerializedName("UnavailabilityReason")
  private UnavailabilityReasonEnum unavailabilityReason = null;

  /**
   * Boxed Integer so a missing count stays null; unboxing it into an int without a check throws
   * NullPointerException.
   */
  @SerializedName("ConsoleSessionCount")
  private Integer consoleSessionCount = null;

  @SerializedName("VirtualSessionCount")
  private Integer virtualSessionCount = null;

  /**
   * Stores the caller's Host object itself, so later changes to that Host also change this
   * server's equality and hash.
   */
  @SerializedName("Host")
  private Host host = null;

  /**
   * Tags are a list, not a map, so the same key can appear more than once and order counts in
   * equals.
   */
  @SerializedName("Tags")
  private List<KeyValuePair> tags = null;

  public Server id(String id) {
    this.id = id;
    return this;
  }

  @Schema(description = "The id of the server")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Server ip(String ip) {
    this.ip = ip;
    return this;
  }

  @Schema(description = "The ip address of the server")
  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public Server hostname(String hostname) {
    this.hostname = hostname;
    return this;
  }

  @Schema(description = "The hostname of the server")
  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public Server port(String port) {
    this.port = port;
    return this;
  }

  @Schema(description = "The port of the server")
  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public Server webUrlPath(String webUrlPath) {
    this.webUrlPath = webUrlPath;
    return this;
  }

  @Schema(description = "The web url path of the server")
  public String getWebUrlPath() {
    return webUrlPath;
  }

  public void setWebUrlPath(String webUrlPath) {
    this.webUrlPath = webUrlPath;
  }

  public Server availability(AvailabilityEnum availability) {
    this.availability = availability;
    return this;
  }

  @Schema(description = "The availability of the server")
  public AvailabilityEnum getAvailability() {
    return availability;
  }

  public void setAvailability(AvailabilityEnum availability) {
    this.availability = availability;
  }

  public Server unavailabilityReason(UnavailabilityReasonEnum unavailabilityReason) {
    this.unavailabilityReason = unavailabilityReason;
    return this;
  }

  @Schema(description = "The reason why the server is unavailable")
  public UnavailabilityReasonEnum getUnavailabilityReason() {
    return unavailabilityReason;
  }

  public void setUnavailabilityReason(UnavailabilityReasonEnum unavailabilityReason) {
    this.unavailabilityReason = unavailabilityReason;
  }

  public Server consoleSessionCount(Integer consoleSessionCount) {
    this.consoleSessionCount = consoleSessionCount;
    return this;
  }

  @Schema(description = "The number of console sessions on the server")
  public Integer getConsoleSessionCount() {
    return consoleSessionCount;
  }

  public void setConsoleSessionCount(Integer consoleSessionCount) {
    this.consoleSessionCount = consoleSessionCount;
  }

  public Server virtualSessionCount(Integer virtualSessionCount) {
    this.virtualSessionCount = virtualSessionCount;
    return this;
  }

  @Schema(description = "The number of virtual sessions on the server")
  public Integer getVirtualSessionCount() {
    return virtualSessionCount;
  }

  public void setVirtualSessionCount(Integer virtualSessionCount) {
    this.virtualSessionCount = virtualSessionCount;
  }

  public Server host(Host host) {
    this.host = host;
    return this;
  }

  @Schema(description = "The host of the server")
  public Host getHost() {
    return host;
  }

  public void setHost(Host host) {
    this.host = host;
  }

  public Server tags(List<KeyValuePair> tags) {
    this.tags = tags;
    return this;
  }

  @Schema(description = "The tags of the server")
  public List<KeyValuePair> getTags() {
    return tags;
  }

  public void setTags(List<KeyValuePair> tags) {
    this.tags = tags;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Server server = (Server) o;
    // Compares all eleven fields; host and tags recurse into Host.equals and element-wise
    // List.equals, so two servers differing only in one tag value or in tag order are unequal.
    return Objects.equals(this.id, server.id) &&
        Objects.equals(this.ip, server.ip) &&
        Objects.equals(this.hostname, server.hostname) &&
        Objects.equals(this.port, server.port) &&
        Objects.equals(this.webUrlPath, server.webUrlPath) &&
        Objects.equals(this.availability, server.availability) &&
        Objects.equals(this.unavailabilityReason, server.unavailabilityReason) &&
        Objects.equals(this.consoleSessionCount, server.consoleSessionCount) &&
        Objects.equals(this.virtualSessionCount, server.virtualSessionCount) &&
        Objects.equals(this.host, server.host) &&
        Objects.equals(this.tags, server.tags);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields as equals, including the nested Host and tag list, so its cost
    // grows with the size of the host data and tags.
    return Objects.hash(id, ip, hostname, port, webUrlPath, availability, unavailabilityReason, consoleSessionCount, virtualSessionCount, host, tags);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Server {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    ip: ").append(toIndentedString(ip)).append("\n");
    sb.append("    hostname: ").append(toIndentedString(hostname)).append("\n");
    sb.append("    port: ").append(toIndentedString(port)).append("\n");
    sb.append("    webUrlPath: ").append(toIndentedString(webUrlPath)).append("\n");
    sb.append("    availability: ").append(toIndentedString(availability)).append("\n");
    sb.append("    unavailabilityReason: ").append(toIndentedString(unavailabilityReason)).append("\n");
    sb.append("    consoleSessionCount: ").append(toIndentedString(consoleSessionCount)).append("\n");
    sb.append("    virtualSessionCount: ").append(toIndentedString(virtualSessionCount)).append("\n");
    // The host's own multi-line block is indented one extra level by toIndentedString, and its
    // nested objects one level more again.
    sb.append("    host: ").append(toIndentedString(host)).append("\n");
    sb.append("    tags: ").append(toIndentedString(tags)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Turns every newline into a newline plus four spaces, so each nesting level adds four more: an
   * Os field line sits at four spaces in Os, eight inside Host and twelve inside Server.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
