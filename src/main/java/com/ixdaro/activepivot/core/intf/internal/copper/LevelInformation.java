/*
 * Bundles a level description with its HierarchyInformation, a caller-supplied int output type,
 * and a LevelIdentifier made by extending the hierarchy identifier with the level name. Dimension
 * and hierarchy names come from the hierarchy information; the level name comes from the
 * identifier.
 */
package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;

/**
 * Gather all information concerning a level.
 */
public class LevelInformation {

  public final HierarchyInformation hierarchyInformation;

  public final IAxisLevelDescription levelDescription;

  private final LevelIdentifier identifier;

  private final int levelOutputType;

  public LevelInformation(
      IAxisDimensionDescription dimensionDescription,
      IHierarchyDescription hierarchyDescription,
      IAxisLevelDescription levelDescription,
      int levelManagedType) {
    // Wraps the dimension and hierarchy descriptions in a new HierarchyInformation and delegates,
    // so both constructors derive the identifier the same way.
    this(
        new HierarchyInformation(dimensionDescription, hierarchyDescription),
        levelDescription,
        levelManagedType);
  }

  public LevelInformation(
      HierarchyInformation hierarchyInformation,
      IAxisLevelDescription levelDescription,
      int levelManagedType) {
    super();
    this.hierarchyInformation = hierarchyInformation;
    this.levelDescription = levelDescription;
    this.levelOutputType = levelManagedType;
    // Needs non-null hierarchyInformation and levelDescription; the level name is captured once,
    // and getLevelName reads it from the identifier, not the description.
    this.identifier =
        hierarchyInformation.getIdentifier().level(levelDescription.getLevelName());
  }

  /**
   * @return The dimension name
   */
  public String getDimensionName() {
    return this.hierarchyInformation.getDimensionName();
  }

  public String getHierarchyName() {
    return this.hierarchyInformation.getHierarchyName();
  }

  /**
   * @return The level name
   */
  public String getLevelName() {
    return this.identifier.getLevelName();
  }

  public int getLevelOutputType() {
    return this.levelOutputType;
  }

  public LevelIdentifier getIdentifier() {
    return this.identifier;
  }

  /**
   * Omits the identifier; the hierarchy part uses HierarchyInformation's default Object toString.
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("LevelInformation [levelDescription=");
    builder.append(levelDescription);
    builder.append(", hierarchyInformation=");
    builder.append(hierarchyInformation);
    builder.append(", levelOutputType=");
    builder.append(levelOutputType);
    builder.append("]");
    return builder.toString();
  }
}
