package com.ixdaro.web.spring.internal.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Dto for a list of supported versions of API.
 *
 */
public class ApiVersionDto implements Serializable {

  /** Serial UID. */
  private static final long serialVersionUID = 201609021519L;

  /**
   * Supported version of API.
   */
  protected List<VersionDto> versions;

  /** Default constructor. */
  public ApiVersionDto() {
    // Nothing to do
  }

  /**
   * Constructor.
   *
   * @param versions  The supported version of API.
   */
  @JsonCreator
  public ApiVersionDto(final @JsonProperty("versions") List<VersionDto> versions) {
    // The list is kept by reference, so later additions by its owner show up in this DTO.
    this.versions = versions;
  }

  public List<VersionDto> getVersions() {
    return versions;
  }

  public ApiVersionDto setVersions(final List<VersionDto> versions) {
    this.versions = versions;
    return this;
  }

  @Override public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final ApiVersionDto that = (ApiVersionDto) o;

    // Two instances with null version lists are equal; a null and an empty list are not.
    return versions != null ? versions.equals(that.versions) : that.versions == null;

  }

  @Override
  public int hashCode() {
    // Returns 0 for a null list, consistent with equals treating two nulls as equal.
    return versions != null ? versions.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "ApiVersionDto{" +
        "versions=" + versions +
        '}';
  }
}
