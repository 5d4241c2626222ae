package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The entity that represents the data that the user pass for creating a session in DCV session manager, an array of those entry forms the createSessionsRequest
 */
@Schema(description = "The entity that represents the data that the user pass for creating a session in DCV session manager, an array of those entry forms the createSessionsRequest")

public class CreateSessionRequestData {
  @SerializedName("Name")
  private String name = null;

  @SerializedName("Owner")
  private String owner = null;

  @SerializedName("Type")
  private String type = null;

  /**
   * Boxed Boolean: null leaves the key out of the JSON, because Gson omits null fields unless
   * serializeNulls is set, so the server decides instead of receiving false.
   */
  @SerializedName("DcvGlEnabled")
  private Boolean dcvGlEnabled = null;

  /**
   * Boxed Long so "not set" (null) stays distinct from an explicit 0.
   */
  @SerializedName("MaxConcurrentClients")
  private Long maxConcurrentClients = null;

  @SerializedName("InitFilePath")
  private String initFilePath = null;

  @SerializedName("InitFile")
  private String initFile = null;

  @SerializedName("AutorunFile")
  private String autorunFile = null;

  /**
   * Stays null until set or first added to; the list order is the order of the elements in the
   * JSON array.
   */
  @SerializedName("AutorunFileArguments")
  private List<String> autorunFileArguments = null;

  @SerializedName("PermissionsFile")
  private String permissionsFile = null;

  @SerializedName("Requirements")
  private String requirements = null;

  /**
   * Left null, the key is omitted and the default described on the getter applies.
   */
  @SerializedName("EnqueueRequest")
  private Boolean enqueueRequest = null;

  @SerializedName("DisableRetryOnFailure")
  private Boolean disableRetryOnFailure = null;

  @SerializedName("StorageRoot")
  private String storageRoot = null;

  public CreateSessionRequestData name(String name) {
    this.name = name;
    return this;
  }

   /**
   * The descriptive name of the session
   * @return name
  **/
  @Schema(example = "test1", description = "The descriptive name of the session")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public CreateSessionRequestData owner(String owner) {
    this.owner = owner;
    return this;
  }

   /**
   * The owner of the session
   * @return owner
  **/
  @Schema(example = "barbara", description = "The owner of the session")
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public CreateSessionRequestData type(String type) {
    this.type = type;
    return this;
  }

   /**
   * The session type (Virtual or Console)
   * @return type
  **/
  @Schema(description = "The session type (Virtual or Console)")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public CreateSessionRequestData dcvGlEnabled(Boolean dcvGlEnabled) {
    this.dcvGlEnabled = dcvGlEnabled;
    return this;
  }

   /**
   * The property that specifies if dcv-gl is enabled
   * @return dcvGlEnabled
  **/
  @Schema(description = "The property that specifies if dcv-gl is enabled")
  public Boolean isDcvGlEnabled() {
    // May return null; a call such as if (data.isDcvGlEnabled()) unboxes the result and throws
    // NullPointerException when unset.
    return dcvGlEnabled;
  }

  public void setDcvGlEnabled(Boolean dcvGlEnabled) {
    this.dcvGlEnabled = dcvGlEnabled;
  }

  public CreateSessionRequestData maxConcurrentClients(Long maxConcurrentClients) {
    this.maxConcurrentClients = maxConcurrentClients;
    return this;
  }

   /**
   * The number of max concurrent clients that can log to a session
   * @return maxConcurrentClients
  **/
  @Schema(description = "The number of max concurrent clients that can log to a session")
  public Long getMaxConcurrentClients() {
    return maxConcurrentClients;
  }

  public void setMaxConcurrentClients(Long maxConcurrentClients) {
    this.maxConcurrentClients = maxConcurrentClients;
  }

  /**
   * initFilePath and initFile are stored independently; nothing here stops both from being set at
   * once.
   */
  public CreateSessionRequestData initFilePath(String initFilePath) {
    this.initFilePath = initFilePath;
    return this;
  }

   /**
   * The init file path on the DCV host. This field is deprecated and replaced by InitFile
   * @return initFilePath
  **/
  @Schema(description = "The init file path on the DCV host. This field is deprecated and replaced by InitFile")
  public String getInitFilePath() {
    return initFilePath;
  }

  public void setInitFilePath(String initFilePath) {
    this.initFilePath = initFilePath;
  }

  public CreateSessionRequestData initFile(String initFile) {
    this.initFile = initFile;
    return this;
  }

   /**
   * File on the DCV host to be used to initialize the session instead of the default. If it is not a simple filename, it must be a relative path to the init directory configured on the DCV host.
   * @return initFile
  **/
  @Schema(description = "File on the DCV host to be used to initialize the session instead of the default. If it is not a simple filename, it must be a relative path to the init directory configured on the DCV host.")
  public String getInitFile() {
    return initFile;
  }

  public void setInitFile(String initFile) {
    this.initFile = initFile;
  }

  public CreateSessionRequestData autorunFile(String autorunFile) {
    this.autorunFile = autorunFile;
    return this;
  }

   /**
   * File on the DCV host to be automatically executed within the session. If it is not a simple filename, it must be a relative path to the autorun directory configured on the DCV host.
   * @return autorunFile
  **/
  @Schema(description = "File on the DCV host to be automatically executed within the session. If it is not a simple filename, it must be a relative path to the autorun directory configured on the DCV host.")
  public String getAutorunFile() {
    return autorunFile;
  }

  public void setAutorunFile(String autorunFile) {
    this.autorunFile = autorunFile;
  }

  public CreateSessionRequestData autorunFileArguments(List<String> autorunFileArguments) {
    this.autorunFileArguments = autorunFileArguments;
    return this;
  }

  /**
   * Creates the list on the first add; a list set earlier is appended to in place, so an
   * unmodifiable one makes this throw.
   */
  public CreateSessionRequestData addAutorunFileArgumentsItem(String autorunFileArgumentsItem) {
    if (this.autorunFileArguments == null) {
      this.autorunFileArguments = new ArrayList<String>();
    }
    this.autorunFileArguments.add(autorunFileArgumentsItem);
    return this;
  }

   /**
   * Command-line arguments to be passed to the file defined in AutorunFile when it is executed.
   * @return autorunFileArguments
  **/
  @Schema(description = "Command-line arguments to be passed to the file defined in AutorunFile when it is executed.")
  public List<String> getAutorunFileArguments() {
    // Returns the stored list itself; changing it changes this request.
    return autorunFileArguments;
  }

  public void setAutorunFileArguments(List<String> autorunFileArguments) {
    this.autorunFileArguments = autorunFileArguments;
  }

  public CreateSessionRequestData permissionsFile(String permissionsFile) {
    this.permissionsFile = permissionsFile;
    return this;
  }

   /**
   * The permissions file
   * @return permissionsFile
  **/
  @Schema(description = "The permissions file")
  public String getPermissionsFile() {
    return permissionsFile;
  }

  public void setPermissionsFile(String permissionsFile) {
    this.permissionsFile = permissionsFile;
  }

  /**
   * The expression is stored and sent unchanged; this class neither builds nor escapes it, so
   * quotes inside values must already be doubled.
   */
  public CreateSessionRequestData requirements(String requirements) {
    this.requirements = requirements;
    return this;
  }

   /**
   * The required tags for the session. Example: ram_gb &#x3D; &#39;4&#39; and software&#x3D;&#39;my software&#39;. The escape char is &#39;, example irish_name&#x3D;&#39;o&#39;&#39;neil&#39; 
   * @return requirements
  **/
  @Schema(description = "The required tags for the session. Example: ram_gb = '4' and software='my software'. The escape char is ', example irish_name='o''neil' ")
  public String getRequirements() {
    return requirements;
  }

  public void setRequirements(String requirements) {
    this.requirements = requirements;
  }

  public CreateSessionRequestData enqueueRequest(Boolean enqueueRequest) {
    this.enqueueRequest = enqueueRequest;
    return this;
  }

   /**
   * The request is enqueued if no DCV server are available for placement. If this field is not set, the default is false.
   * @return enqueueRequest
  **/
  @Schema(description = "The request is enqueued if no DCV server are available for placement. If this field is not set, the default is false.")
  public Boolean isEnqueueRequest() {
    // May return null when unset; unboxing that null result into a boolean throws
    // NullPointerException.
    return enqueueRequest;
  }

  public void setEnqueueRequest(Boolean enqueueRequest) {
    this.enqueueRequest = enqueueRequest;
  }

  public CreateSessionRequestData disableRetryOnFailure(Boolean disableRetryOnFailure) {
    this.disableRetryOnFailure = disableRetryOnFailure;
    return this;
  }

   /**
   * Disable automatic retry of the request if session creation fails. If this field is not set, the default is false.
   * @return disableRetryOnFailure
  **/
  @Schema(description = "Disable automatic retry of the request if session creation fails. If this field is not set, the default is false.")
  public Boolean isDisableRetryOnFailure() {
    // Nullable like the other Boolean getters; check for null before unboxing.
    return disableRetryOnFailure;
  }

  public void setDisableRetryOnFailure(Boolean disableRetryOnFailure) {
    this.disableRetryOnFailure = disableRetryOnFailure;
  }

  public CreateSessionRequestData storageRoot(String storageRoot) {
    this.storageRoot = storageRoot;
    return this;
  }

   /**
   * Specifies the path to the folder used for session storage.
   * @return storageRoot
  **/
  @Schema(description = "Specifies the path to the folder used for session storage.")
  public String getStorageRoot() {
    return storageRoot;
  }

  public void setStorageRoot(String storageRoot) {
    this.storageRoot = storageRoot;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // getClass() rather than instanceof, so a subclass instance never equals this class and equals
    // stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateSessionRequestData createSessionRequestData = (CreateSessionRequestData) o;
    // Compares all fourteen fields. autorunFileArguments compares in order, so the same arguments
    // in another order make the requests unequal.
    return Objects.equals(this.name, createSessionRequestData.name) &&
        Objects.equals(this.owner, createSessionRequestData.owner) &&
        Objects.equals(this.type, createSessionRequestData.type) &&
        Objects.equals(this.dcvGlEnabled, createSessionRequestData.dcvGlEnabled) &&
        Objects.equals(this.maxConcurrentClients, createSessionRequestData.maxConcurrentClients) &&
        Objects.equals(this.initFilePath, createSessionRequestData.initFilePath) &&
        Objects.equals(this.initFile, createSessionRequestData.initFile) &&
        Objects.equals(this.autorunFile, createSessionRequestData.autorunFile) &&
        Objects.equals(this.autorunFileArguments, createSessionRequestData.autorunFileArguments) &&
        Objects.equals(this.permissionsFile, createSessionRequestData.permissionsFile) &&
        Objects.equals(this.requirements, createSessionRequestData.requirements) &&
        Objects.equals(this.enqueueRequest, createSessionRequestData.enqueueRequest) &&
        Objects.equals(this.disableRetryOnFailure, createSessionRequestData.disableRetryOnFailure) &&
        Objects.equals(this.storageRoot, createSessionRequestData.storageRoot);
  }

  @Override
  public int hashCode() {
    // When a field is added, update equals, this hash and toString together, or equal requests may
    // hash differently.
    return Objects.hash(name, owner, type, dcvGlEnabled, maxConcurrentClients, initFilePath, initFile, autorunFile, autorunFileArguments, permissionsFile, requirements, enqueueRequest, disableRetryOnFailure, storageRoot);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateSessionRequestData {\n");
    
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    owner: ").append(toIndentedString(owner)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    dcvGlEnabled: ").append(toIndentedString(dcvGlEnabled)).append("\n");
    sb.append("    maxConcurrentClients: ").append(toIndentedString(maxConcurrentClients)).append("\n");
    sb.append("    initFilePath: ").append(toIndentedString(initFilePath)).append("\n");
    sb.append("    initFile: ").append(toIndentedString(initFile)).append("\n");
    sb.append("    autorunFile: ").append(toIndentedString(autorunFile)).append("\n");
    // The argument list is printed through toIndentedString like any other value; a null list
    // prints as "null".
    sb.append("    autorunFileArguments: ").append(toIndentedString(autorunFileArguments)).append("\n");
    sb.append("    permissionsFile: ").append(toIndentedString(permissionsFile)).append("\n");
    sb.append("    requirements: ").append(toIndentedString(requirements)).append("\n");
    sb.append("    enqueueRequest: ").append(toIndentedString(enqueueRequest)).append("\n");
    sb.append("    disableRetryOnFailure: ").append(toIndentedString(disableRetryOnFailure)).append("\n");
    sb.append("    storageRoot: ").append(toIndentedString(storageRoot)).append("\n");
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
    // Indents every line after the first by four spaces, e.g. "x\ny" becomes "x\n    y", so nested
    // output lines up under its field name.
    return o.toString().replace("\n", "\n    ");
  }

}
