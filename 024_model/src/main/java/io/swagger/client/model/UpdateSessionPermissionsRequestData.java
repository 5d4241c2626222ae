/*
 * Carries a session id, its owner and a permissions file as text, which Gson reads and writes
 * under the keys SessionId, Owner and PermissionsFile. The fluent setters return this for
 * chaining.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/** The new permissions file (base64) of a session */
public class UpdateSessionPermissionsRequestData {
  @SerializedName("SessionId")
  private String sessionId = null;

  @SerializedName("Owner")
  private String owner = null;

  @SerializedName("PermissionsFile")
  private String permissionsFile = null;

  public UpdateSessionPermissionsRequestData sessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  public String getSessionId() {
    return sessionId;
  }

  public UpdateSessionPermissionsRequestData owner(String owner) {
    this.owner = owner;
    return this;
  }

  public String getOwner() {
    return owner;
  }

  /**
   * Takes the permissions file as a plain String; the type comment calls it base64, but nothing
   * here encodes or checks it.
   */
  public UpdateSessionPermissionsRequestData permissionsFile(String permissionsFile) {
    this.permissionsFile = permissionsFile;
    return this;
  }

  public String getPermissionsFile() {
    return permissionsFile;
  }
}
