package com.ixdaro.web.spring.internal.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Dto for an ID of a supported version.
 *
 */
public class VersionDto implements Serializable {

  /** Serial UID. */
  private static final long serialVersionUID = 201609021519L;

  /**
   * Written to JSON as "id" through getId, not under the field name.
   */
  protected String versionId;
  protected String restPath;
  protected String wsPath;
  protected int revision;
  
  /** Whether to include revision information. Not serialized. */
  protected transient boolean includeRevision = false;

  /** Default constructor. */
  public VersionDto() {
    // Nothing to do
  }

  /**
   * Constructor.
   *
   * @param versionId  The ID of the version.
   * @param restPath  the path to the REST API 
   * @param wsPath  the path to the websocket Interface part.
   * @param revision  the revision of the API
   */
  @JsonCreator
  public VersionDto(final @JsonProperty("id") String versionId, 
                    final @JsonProperty("restPath") String restPath,
                    final @JsonProperty("wsPath") String wsPath,
                    final @JsonProperty("revision") Integer revision) {
    this.versionId = versionId;
    this.restPath = restPath;
    this.wsPath = wsPath;
    // A missing "revision" in JSON is read as 0.
    this.revision = revision != null ? revision : 0;
  }

  /** @return version identifier */
  public String getId() {
    return versionId;
  }

  /**
   * Sets the version identifier.
   * @param newId the version ID
   * @return this instance for chaining
   */
  public VersionDto setId(final String newId) {
    // Unlike the constructor, this rejects a null ID.
    this.versionId = Objects.requireNonNull(newId, "No version");
    return this;
  }

  /** @return REST API path */
  public String getRestPath() {
    return restPath;
  }

  /**
   * Sets the REST API path.
   * @param restPath REST API path
   * @return this instance for chaining
   */
  public VersionDto setRestPath(final String restPath) {
    this.restPath = restPath;
    return this;
  }

  /** @return WebSocket API */
  public String getWsPath() {
    return wsPath;
  }

  /**
   * Sets the WS API path.
   * @param wsPath path to the websocket interface part
   * @return this instance for chaining
   */
  public VersionDto setWsPath(final String wsPath) {
    this.wsPath = wsPath;
    return this;
  }

  /** @return the revision of the API or {@code null} if include revision is not set */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getRevision() {
    // Null while includeRevision is false, and NON_NULL then drops the field from the JSON,
    // keeping the format-1 shape.
    return includeRevision ? revision : null;
  }

  /** @return the revision of the API */
  protected int getRevisionInternal() {
    return revision;
  }
  
  /**
   * Sets the revision of the API.
   * @param revision  the revision
   * @return this instance for chaining
   */
  public VersionDto setRevision(final int revision) {
    this.revision = revision;
    return this;
  }
  
  /**
   * Sets whether to include revision information in serialized versions.
   * @param includeRevision whether to include revision
   * @return this instance for chaining
   */
  public VersionDto setIncludeRevision(final boolean includeRevision) {
    this.includeRevision = includeRevision;
    return this;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final VersionDto that = (VersionDto) o;
    // Compares the stored revision, not getRevision, so the transient flag does not change
    // equality.
    return Objects.equals(versionId, that.versionId)
        && Objects.equals(restPath, that.restPath)
        && Objects.equals(wsPath, that.wsPath)
        && getRevisionInternal() == that.getRevisionInternal();
  }

  @Override
  public int hashCode() {
    return Objects.hash(versionId, restPath, wsPath, getRevisionInternal());
  }

  @Override
  public String toString() {
    return "VersionDto{" +
        "versionId=" + versionId +
        ", restPath=" + restPath +
        ", wsPath=" + wsPath +
        ", revision=" + getRevisionInternal() +
        '}';
  }
}
