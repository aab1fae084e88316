package com.ixdaro.web.spring.internal.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Dto for a list of supported APIs.
 *
 */
public class ApisDto implements Serializable {

  /** Serial UID. */
  private static final long serialVersionUID = 201609021519L;

  /** Version 1 of the DTO format, does not include revision information in APIs. */
  public static final int VERSION = 1;
  
  /** Version 2 of the DTO format, includes revision information in APIs. */
  public static final int VERSION_WITH_REVISION = 2;

  /** Map (key: path (location) of service, value: object describing the APIs version). 
   *  @see ApiVersionDto
   */
  protected Map<String, ApiVersionDto> apis;

  /** The server version. */
  protected String serverVersion;
  
  /** Whether to include revision information. Not serialized. */
  protected transient boolean includeRevision = false;

  /** Default constructor. */
  public ApisDto() {
    // Nothing to do
  }

  /**
   * Constructor.
   *
   * @param apis  The APIs list.
   */
  public ApisDto(final Map<String, ApiVersionDto> apis) {
    this.apis = apis;
  }

  /**
   * Constructor.
   *
   * @param version        the version of the DTO structure. 
   *                       {@link #VERSION} and {@link #VERSION_WITH_REVISION} are supported
   * @param serverVersion  The server version.
   * @param apis           The APIs list.
   */
  @JsonCreator
  protected ApisDto(
      final @JsonProperty("version") int version,
      final @JsonProperty("serverVersion") String serverVersion,
      final @JsonProperty("apis") Map<String, ApiVersionDto> apis
  ) {
    // Formats 1 and 2 are accepted on read; format 2 is written when includeRevision is set.
    if (version != VERSION && version != VERSION_WITH_REVISION) {
      throw new IllegalArgumentException(String.format(
          "Expecting version %d or %d for the DTO structure, but got %d",
          VERSION, VERSION_WITH_REVISION, version
      ));
    }
    this.includeRevision = version == VERSION_WITH_REVISION;
    this.apis = apis;
    this.serverVersion = serverVersion;
  }

  public int getVersion() {
    // The version written to JSON follows the transient flag, not a stored field, so the same
    // instance serializes as 1 or 2 depending on the last call to setIncludeRevision.
    return includeRevision ? VERSION_WITH_REVISION : VERSION;
  }
  
  public Map<String, ApiVersionDto> getApis() {
    return apis;
  }

  public ApisDto setApis(final Map<String, ApiVersionDto> apis) {
    this.apis = apis;
    return this;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public ApisDto setServerVersion(final String serverVersion) {
    this.serverVersion = serverVersion;
    return this;
  }
  
  /**
   * Whether to include revision information in serialized versions.
   * @return {@code true} if includeRevision is set
   */
  @JsonIgnore
  public boolean isIncludeRevision() {
    return includeRevision;
  }

  /**
   * Sets whether to include revision information in serialized versions.
   * @param includeRevision whether to include revision
   * @return this instance for chaining
   */
  public ApisDto setIncludeRevision(final boolean includeRevision) {
    this.includeRevision = includeRevision;
    return this;
  }
  

  /**
   * includeRevision is left out, so instances that differ only in that flag are equal.
   */
  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ApisDto apisDto = (ApisDto) o;

    if (apis != null ? !apis.equals(apisDto.apis) : apisDto.apis != null) {
      return false;
    }
    return serverVersion != null ? serverVersion.equals(apisDto.serverVersion)
        : apisDto.serverVersion == null;

  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal instances get equal hash codes.
    int result = apis != null ? apis.hashCode() : 0;
    result = 31 * result + (serverVersion != null ? serverVersion.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Always prints VERSION (1), even when getVersion would return 2.
    return "ApisDto{" +
        "version=" + VERSION +
        ", serverVersion=" + serverVersion +
        ", apis=" + apis +
        '}';
  }
}
