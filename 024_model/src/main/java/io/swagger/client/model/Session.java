/*
 * Describes a session: its id, name and owner, the Server that hosts it, its type, state, substate
 * and reason, a storage folder path, a client limit and connection count, and creation and
 * last-disconnection times. Type, state and substate are plain strings, so any text the JSON
 * carries is accepted without checking. The session nests a full Server, which nests a Host, so
 * equality, hashing and printing walk that whole chain. All thirteen fields are mutable and start
 * null until set by the fluent methods, setters or deserialisation.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

@Schema(description = "The entity representing a DCV session")
public class Session {
  @SerializedName("Id")
  private String id = null;

  @SerializedName("Name")
  private String name = null;

  @SerializedName("Owner")
  private String owner = null;

  /**
   * Holds the Server object by reference, so editing that server later changes this session's
   * equals and hashCode, and two sessions sharing it see the same edits.
   */
  @SerializedName("Server")
  private Server server = null;

  /**
   * Plain String rather than an enum, so values are compared case-sensitively in equals: Virtual
   * and virtual would make two sessions unequal.
   */
  @SerializedName("Type")
  private String type = null;

  @SerializedName("State")
  private String state = null;

  @SerializedName("Substate")
  private String substate = null;

  @SerializedName("StateReason")
  private String stateReason = null;

  /**
   * Stored as given; the path is not checked or normalised here.
   */
  @SerializedName("StorageRoot")
  private String storageRoot = null;

  /**
   * The class keeps this and numOfConnections independent; it does not compare them, and either
   * may be null.
   */
  @SerializedName("MaxConcurrentClients")
  private Long maxConcurrentClients = null;

  @SerializedName("NumOfConnections")
  private Long numOfConnections = null;

  /**
   * OffsetDateTime keeps its offset, and its equals compares offset as well as instant, so 10:00Z
   * and 11:00+01:00 make two sessions unequal though they name the same moment.
   */
  @SerializedName("CreationTime")
  private OffsetDateTime creationTime = null;

  /**
   * Stays null when the JSON gives no value; equals treats two nulls as equal.
   */
  @SerializedName("LastDisconnectionTime")
  private OffsetDateTime lastDisconnectionTime = null;

  public Session id(String id) {
    this.id = id;
    return this;
  }

  @Schema(description = "The id of the session")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Session name(String name) {
    this.name = name;
    return this;
  }

  @Schema(description = "The descriptive name of the session")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Session owner(String owner) {
    this.owner = owner;
    return this;
  }

  @Schema(description = "The owner of the session")
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public Session server(Server server) {
    this.server = server;
    return this;
  }

  @Schema(description = "The server hosting the session")
  public Server getServer() {
    return server;
  }

  public void setServer(Server server) {
    this.server = server;
  }

  public Session type(String type) {
    this.type = type;
    return this;
  }

  @Schema(description = "The session type (Virtual or Console)")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Session state(String state) {
    this.state = state;
    return this;
  }

  @Schema(description = "The state of the session")
  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Session substate(String substate) {
    this.substate = substate;
    return this;
  }

  @Schema(description = "The substate of the session")
  public String getSubstate() {
    return substate;
  }

  public void setSubstate(String substate) {
    this.substate = substate;
  }

  public Session stateReason(String stateReason) {
    this.stateReason = stateReason;
    return this;
  }

  @Schema(description = "The reason of the current state")
  public String getStateReason() {
    return stateReason;
  }

  public void setStateReason(String stateReason) {
    this.stateReason = stateReason;
  }

  public Session storageRoot(String storageRoot) {
    this.storageRoot = storageRoot;
    return this;
  }

  @Schema(description = "The path to the folder used for session storage")
  public String getStorageRoot() {
    return storageRoot;
  }

  public void setStorageRoot(String storageRoot) {
    this.storageRoot = storageRoot;
  }

  public Session maxConcurrentClients(Long maxConcurrentClients) {
    this.maxConcurrentClients = maxConcurrentClients;
    return this;
  }

  @Schema(description = "The number of max concurrent clients")
  public Long getMaxConcurrentClients() {
    return maxConcurrentClients;
  }

  public void setMaxConcurrentClients(Long maxConcurrentClients) {
    this.maxConcurrentClients = maxConcurrentClients;
  }

  public Session numOfConnections(Long numOfConnections) {
    this.numOfConnections = numOfConnections;
    return this;
  }

  @Schema(description = "The number of active client connections")
  public Long getNumOfConnections() {
    return numOfConnections;
  }

  public void setNumOfConnections(Long numOfConnections) {
    this.numOfConnections = numOfConnections;
  }

  public Session creationTime(OffsetDateTime creationTime) {
    this.creationTime = creationTime;
    return this;
  }

  @Schema(description = "The session creation time")
  public OffsetDateTime getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(OffsetDateTime creationTime) {
    this.creationTime = creationTime;
  }

  public Session lastDisconnectionTime(OffsetDateTime lastDisconnectionTime) {
    this.lastDisconnectionTime = lastDisconnectionTime;
    return this;
  }

  @Schema(description = "The time of the last client disconnection")
  public OffsetDateTime getLastDisconnectionTime() {
    return lastDisconnectionTime;
  }

  public void setLastDisconnectionTime(OffsetDateTime lastDisconnectionTime) {
    this.lastDisconnectionTime = lastDisconnectionTime;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Session session = (Session) o;
    // All thirteen fields must match, the nested server compared through Server.equals down into
    // its Host, so one differing GPU on the host makes two otherwise identical sessions unequal.
    return Objects.equals(this.id, session.id) &&
        Objects.equals(this.name, session.name) &&
        Objects.equals(this.owner, session.owner) &&
        Objects.equals(this.server, session.server) &&
        Objects.equals(this.type, session.type) &&
        Objects.equals(this.state, session.state) &&
        Objects.equals(this.substate, session.substate) &&
        Objects.equals(this.stateReason, session.stateReason) &&
        Objects.equals(this.storageRoot, session.storageRoot) &&
        Objects.equals(this.maxConcurrentClients, session.maxConcurrentClients) &&
        Objects.equals(this.numOfConnections, session.numOfConnections) &&
        Objects.equals(this.creationTime, session.creationTime) &&
        Objects.equals(this.lastDisconnectionTime, session.lastDisconnectionTime);
  }

  @Override
  public int hashCode() {
    // Uses the same thirteen fields as equals, so mutating numOfConnections or state after storing
    // the session in a HashSet leaves it unfindable there.
    return Objects.hash(id, name, owner, server, type, state, substate, stateReason, storageRoot, maxConcurrentClients, numOfConnections, creationTime, lastDisconnectionTime);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Session {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    owner: ").append(toIndentedString(owner)).append("\n");
    sb.append("    server: ").append(toIndentedString(server)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    state: ").append(toIndentedString(state)).append("\n");
    sb.append("    substate: ").append(toIndentedString(substate)).append("\n");
    sb.append("    stateReason: ").append(toIndentedString(stateReason)).append("\n");
    sb.append("    storageRoot: ").append(toIndentedString(storageRoot)).append("\n");
    sb.append("    maxConcurrentClients: ").append(toIndentedString(maxConcurrentClients)).append("\n");
    sb.append("    numOfConnections: ").append(toIndentedString(numOfConnections)).append("\n");
    // Times print through OffsetDateTime.toString in ISO-8601 form with the offset at the end.
    sb.append("    creationTime: ").append(toIndentedString(creationTime)).append("\n");
    sb.append("    lastDisconnectionTime: ").append(toIndentedString(lastDisconnectionTime)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Indents nested output by four spaces per level, so the hosting server's fields sit at eight
   * spaces and its host's at twelve; a null prints as the text null.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
