package com.ixdaro.activepivot.core.impl.internal.cube.dimension.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import lombok.Builder;

/** Dimension info implementation. */
public class DimensionInfo implements IDimensionInfo {

  private static final long serialVersionUID = 60100L;

  /** Identifier of the dimension. */
  protected final DimensionIdentifier dimensionIdentifier;
  /** Bag of properties associated to the dimension. */
  protected final Properties properties;
  /** Dimension's ordinal in the cube. */
  protected final int ordinal;
  /** The default visibility of this dimension. */
  protected final boolean visible;
  /** The set of groups into which this dimension is included. */
  protected final Set<String> groups;

  /** The type of the dimension. */
  protected final IDimension.DimensionType dimensionType;

  /**
   * Creates an instance.
   *
   * @param name the dimension's name.
   * @param properties the additional {@link Properties}, if any.
   * @param ordinal the ordinal of the dimension in the cube.
   * @param measureGroups the set of names of the measure groups in which the dimension is
   *     available.
   * @param visible the default visibility of the dimension.
   * @param dimensionType the type of the dimension, {@code REGULAR} if {@code null}
   */
  @Builder(builderMethodName = "")
  public DimensionInfo(
      final String name,
      final Properties properties,
      final int ordinal,
      final Set<String> measureGroups,
      final boolean visible,
      final IDimension.DimensionType dimensionType) {
    // A null or empty name is rejected here, so every instance carries a non-empty identifier.
    if (null == name) {
      throw new IllegalArgumentException("The name of a dimension cannot be null");
    }
    if (name.isEmpty()) {
      throw new IllegalArgumentException("The name of a dimension cannot be empty");
    }
    this.dimensionIdentifier = new DimensionIdentifier(name);
    // Properties are kept as given, not copied, and may be null.
    this.properties = properties;
    this.ordinal = ordinal;
    this.visible = visible;
    // The groups are copied and wrapped, so later changes to the caller's set do not show; a null
    // set gives an empty group set.
    this.groups =
        Collections.unmodifiableSet(measureGroups != null ? new HashSet<>(measureGroups) : new HashSet<>());
    // A null type falls back to REGULAR, so the type is never null after construction.
    if (dimensionType != null) {
      this.dimensionType = dimensionType;
    } else {
      this.dimensionType = IDimension.DimensionType.REGULAR;
    }
  }

  @Override
  public String getName() {
    return dimensionIdentifier.getName();
  }

  @Override
  public DimensionIdentifier getIdentifier() {
    return dimensionIdentifier;
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  @Override
  public boolean getDefaultVisibility() {
    return visible;
  }

  @Override
  public Set<String> getGroups() {
    return groups;
  }

  @Override
  public IDimension.DimensionType getDimensionType() {
    return dimensionType;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Properties are left out of the hash, matching equals, which also ignores them.
    result = prime * result + (dimensionType == null ? 0 : dimensionType.hashCode());
    result = prime * result + (groups == null ? 0 : groups.hashCode());
    result = prime * result + (dimensionIdentifier == null ? 0 : dimensionIdentifier.hashCode());
    result = prime * result + ordinal;
    // The two constants are the ones Boolean.hashCode uses for true and false.
    result = prime * result + (visible ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Comparing exact classes keeps equals symmetric between this class and any subclass.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final DimensionInfo other = (DimensionInfo) obj;
    if (ordinal != other.ordinal) {
      return false;
    }
    if (dimensionIdentifier == null) {
      if (other.dimensionIdentifier != null) {
        return false;
      }
    } else if (!dimensionIdentifier.equals(other.dimensionIdentifier)) {
      return false;
    }
    if (dimensionType != other.dimensionType) {
      return false;
    }
    if (groups == null) {
      if (other.groups != null) {
        return false;
      }
    } else if (!groups.equals(other.groups)) {
      return false;
    }
    if (visible != other.visible) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return ToStringBuilder.describe(this).append("id", getName()).append("ordinal", ordinal).toString();
  }

  /** Builder of {@link DimensionInfo}, with defaults for visibility, ordinal and type. */
  public static class DimensionInfoBuilder {
    /**
     * These field initialisers become builder defaults: visible, ordinal -1 and type REGULAR when
     * the setters are not called.
     */
    private boolean visible = true;
    private int ordinal = -1;
    private IDimension.DimensionType dimensionType = IDimension.DimensionType.REGULAR;
  }

  /**
   * Entry point for the builder; the no-argument builder method is given an empty name by the
   * annotation, so this factory with name and ordinal is the one to call.
   */
  public static DimensionInfoBuilder builder(String dimensionName, int ordinal) {
    return new DimensionInfoBuilder()
        .name(dimensionName)
        .ordinal(ordinal);
  }
}
