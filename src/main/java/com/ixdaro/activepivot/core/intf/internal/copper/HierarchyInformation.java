/*
 * Bundles a dimension description with one of its hierarchy descriptions and the
 * HierarchyIdentifier built from their two names, so LevelInformation and other callers can reach
 * all three together.
 */
package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;

/**
 * Gather all information concerning a hierarchy.
 */
public class HierarchyInformation {
  public final IAxisDimensionDescription dimensionDescription;
  public final IHierarchyDescription hierarchyDescription;
  private final HierarchyIdentifier identifier;

  public HierarchyInformation(
      IAxisDimensionDescription dimensionDescription, IHierarchyDescription hierarchyDescription) {
    this.dimensionDescription = dimensionDescription;
    this.hierarchyDescription = hierarchyDescription;
    // Built once here, so both descriptions must be non-null; the identifier keeps the names read
    // now, while the name getters below query the descriptions on each call.
    this.identifier =
        new HierarchyIdentifier(dimensionDescription.getName(), hierarchyDescription.getName());
  }

  /**
   * @return The dimension name
   */
  public String getDimensionName() {
    return this.dimensionDescription.getName();
  }

  public String getHierarchyName() {
    return this.hierarchyDescription.getName();
  }

  public HierarchyIdentifier getIdentifier() {
    return this.identifier;
  }
}
