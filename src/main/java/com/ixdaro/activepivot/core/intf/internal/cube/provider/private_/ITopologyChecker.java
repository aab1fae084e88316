package com.ixdaro.activepivot.core.intf.internal.cube.provider.private_;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyAndLevelInfo;

import java.util.List;

/** Represents the base logic of {@link ITopologyConstraint}. */
public interface ITopologyChecker {

  /**
   * Checks whether the topology described by the parameter is compatible with the {@link
   * ITopologyConstraint}.
   *
   * @param hierarchiesAndLevels The caller should provide the exhaustive list of hierarchies
   *     present in the topology (active or inactive, with or without {@code ALL}} as well as levels
   *     (optionally with the underlying type, if known precisely).
   * @return Whether the topology described by the parameter is compatible with the constraint.
   */
  boolean isCompatibleWith(List<? extends IHierarchyAndLevelInfo> hierarchiesAndLevels);
}
