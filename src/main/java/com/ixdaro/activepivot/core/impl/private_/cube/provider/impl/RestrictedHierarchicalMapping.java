package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.map.TObjectIntMap;

import java.util.List;

/**
 * {@link HierarchicalMapping} over a given subset of the hierarchies of a fact table instead of all
 * the hierarchies.
 *
 * <p>It also stores a map from hierarchies to ordinals.
 */
public class RestrictedHierarchicalMapping extends HierarchicalMapping {

  /**
   * Changing this value makes previously serialized mappings unreadable.
   */
  private static final long serialVersionUID = 51_100L;

  /**
   * The hierarchy to ordinal map. A hierarchy mapped to 0 is considered absent from this
   * hierarchical mapping.
   */
  protected final TObjectIntMap<IHierarchyInfo> restrictedHierarchyToOrdinal;

  /**
   * Constructor.
   *
   * @param hierarchies The hierarchies.
   * @param hierarchyLevels The level of each hierarchy.
   * @param hierarchyHasAll Flags indicating if a hierarchy has an all level.
   * @param levelHierarchies The hierarchy of each coordinate.
   * @param hierarchiesLevels The level of each coordinate.
   * @param accessors The {@link FieldFromSelection property accessors} of the AScopeLocations set at
   *     each level.
   * @param dictionaries The internal {@link IDictionary} of each level with a corresponding
   *     coordinate.
   * @param leaveCoordinates The number of leaf coordinates.
   * @param coordinates The number of coordinates.
   * @param aggregatedMeasureMembers The members representing aggregated measures.
   * @param hierarchyToOrdinal The map of hierarchy to ordinal.
   */
  public RestrictedHierarchicalMapping(
      final List<? extends IHierarchyInfo> hierarchies,
      final List<ILevelInfo>[] hierarchyLevels,
      final boolean[] hierarchyHasAll,
      final int[] levelHierarchies,
      final int[][] hierarchiesLevels,
      final List<FieldFromSelection> accessors,
      final IDictionary<Object>[] dictionaries,
      final int leaveCoordinates,
      final int coordinates,
      final List<? extends IAggregatedMeasure> aggregatedMeasureMembers,
      final TObjectIntMap<IHierarchyInfo> hierarchyToOrdinal) {
    // Coordinate layout, dictionaries and levels come from the parent; this class only changes how
    // hierarchies resolve to ordinals.
    super(
        hierarchies,
        hierarchyLevels,
        hierarchyHasAll,
        levelHierarchies,
        hierarchiesLevels,
        accessors,
        dictionaries,
        leaveCoordinates,
        coordinates,
        aggregatedMeasureMembers);
    // The map is kept as passed, so later changes to it by the caller show through this mapping.
    this.restrictedHierarchyToOrdinal = hierarchyToOrdinal;
  }

  /**
   * Throws IllegalArgumentException for a hierarchy that is not part of this mapping, rather than
   * returning an ordinal.
   */
  @Override
  public int getHierarchyOrdinal(final IHierarchyInfo hierarchy) {
    // Only the restricted map is consulted, so a hierarchy outside the subset fails here instead
    // of resolving through the full mapping.
    final int ordinal = this.restrictedHierarchyToOrdinal.get(hierarchy);
    // A Trove int map answers 0 for a missing key, so 0 doubles as "absent"; ordinals stored here
    // must therefore start at 1.
    if (ordinal == 0) {
      throw new IllegalArgumentException(
          "Hierarchy " + hierarchy + " cannot be found in the mapping.");
    }
    return ordinal;
  }
}
