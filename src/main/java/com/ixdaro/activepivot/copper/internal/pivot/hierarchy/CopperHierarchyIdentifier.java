/*
 * Adapts a HierarchyIdentifier to the internal Copper hierarchy interface. Dimension and hierarchy
 * names are read straight from the wrapped identifier. Level lookups wrap that identifier's level
 * in a CopperLevelIdentifier, and publishing returns the object itself.
 */
package com.ixdaro.activepivot.copper.internal.pivot.hierarchy;

import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;

import lombok.NonNull;

/** The Copper Hierarchy implementation backed by a {@link HierarchyIdentifier}. */
public class CopperHierarchyIdentifier implements IInternalCopperHierarchy {

  private final HierarchyIdentifier underlying;

  public CopperHierarchyIdentifier(@NonNull HierarchyIdentifier hierarchyIdentifier) {
    this.underlying = hierarchyIdentifier;
  }

  @Override
  public String getDimensionName() {
    return underlying.getDimensionName();
  }

  @Override
  public String getHierarchyName() {
    return underlying.getHierarchyName();
  }

  @Override
  public HierarchyIdentifier getIdentifier() {
    return underlying;
  }

  @Override
  public IInternalCopperLevel level(String level) {
    // Each call builds a new CopperLevelIdentifier, so the hierarchy keeps no cache of its levels.
    return new CopperLevelIdentifier(underlying.level(level));
  }

  // This hierarchy is already a CopperHierarchy, it is returned as is.
  @Override
  public final CopperHierarchy publish(ICopperContext context) {
    return this;
  }

  @Override
  public String toString() {
    // Prints, for example, Hierarchy[dimension=D, hierarchy=H] for dimension D and hierarchy H.
    final StringBuilder sb = new StringBuilder("Hierarchy[");
    sb.append("dimension=").append(this.getDimensionName());
    sb.append(", hierarchy=").append(this.getHierarchyName());
    sb.append("]");
    return sb.toString();
  }
}
