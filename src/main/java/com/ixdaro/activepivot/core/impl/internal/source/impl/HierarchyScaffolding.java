package com.ixdaro.activepivot.core.impl.internal.source.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchemaBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Built once from a description and immutable afterwards. Only hierarchies linked to the base
 * store that have at least one usable level are included.
 */
@Getter
public final class HierarchyScaffolding {
  /** For each hierarchy, the ordered list of its levels. */
  private final Map<HierarchyIdentifier, List<LevelIdentifier>> hierarchies;

  /** The first level of each hierarchy that has no All member. */
  private final List<LevelIdentifier> mandatoryLevels;

  /**
   * Constructor of HierarchyScaffolding.
   *
   * @param description The IxdaRo description
   */
  public HierarchyScaffolding(final IActivePivotDescription description) {
    // Each hierarchy's levels keep the description's top-to-bottom order. Many later lookups, such
    // as get(0) and subList, depend on that order.
    this.hierarchies = description.getAxisDimensions().getValues().stream()
        .flatMap(dimension -> dimension.getHierarchies().stream()
            .filter(HierarchyScaffolding::canBePartOfAggregateProvider)
            .map(hierarchy -> {
              final HierarchyIdentifier hierarchyId = new HierarchyIdentifier(
                  dimension.getName(),
                  hierarchy.getName());
              final List<? extends IAxisLevelDescription> levels =
                  getLevelsWhichCanBePartOfAggregateProvider(hierarchy);
              return Map.entry(hierarchyId, levels);
            })
        )
        .map(entry -> {
          final HierarchyIdentifier hierarchyId = entry.getKey();
          final List<? extends IAxisLevelDescription> levels = entry.getValue();
          return Map.entry(hierarchyId, extractLevels(hierarchyId, levels));
        })
        .collect(StreamUtil.entriesToUnmodifiableMap());

    // Reads the hierarchies map built just above, so the two assignments must stay in this order.
    // A level at index 0 is guaranteed because filtered hierarchies have at least one level.
    this.mandatoryLevels = description.getAxisDimensions().getValues().stream()
        .flatMap(dimension -> dimension.getHierarchies().stream()
            .filter(HierarchyScaffolding::canBePartOfAggregateProvider)
            .filter(hierarchy -> !hierarchy.isAllMembersEnabled())
            .map(hierarchy -> new HierarchyIdentifier(dimension.getName(), hierarchy.getName()))
        )
        .map(hierarchy -> hierarchies.get(hierarchy).get(0)).toList();
  }

  /**
   * Returns whether the given hierarchy can be part of an aggregate provider.
   *
   * @param hierarchy the identifier of the hierarchy
   * @return {@code true} if the hierarchy can be part of an aggregate provider
   */
  public boolean canBePartOfAggregateProvider( final HierarchyIdentifier hierarchy) {
    // Hierarchies filtered out at construction report false here.
    return hierarchies.containsKey(hierarchy);
  }

  private static boolean canBePartOfAggregateProvider(
      final IHierarchyDescription hierarchy) {
    // A hierarchy whose usable level list is empty is excluded, so every map entry has at least
    // one level.
    return ActivePivotSchemaBuilder.isLinkedToBaseStore(hierarchy)
        && !getLevelsWhichCanBePartOfAggregateProvider(hierarchy).isEmpty();
  }

  private static List<IAxisLevelDescription> getLevelsWhichCanBePartOfAggregateProvider(
      final IHierarchyDescription hierarchy
  ) {
    // For analysis hierarchies, scanning stops at the first level with no selection field, even if
    // later levels have one.
    if (hierarchy.isAnalysisHierarchyDescription()) {
      // only take levels above the first one which is not field-mapped.
      return hierarchy.getLevels().stream().takeWhile(level -> level.getSelectionField() != null).toList();
    }
    return hierarchy.getLevels();
  }

  /**
   * Returns the levels of the given hierarchy.
   *
   * @param hierarchy the associated hierarchy
   * @return all level names.
   * @throws IllegalArgumentException if no level is found
   */
  public List<LevelIdentifier> getLevels(final HierarchyIdentifier hierarchy) {
    final List<LevelIdentifier> levels = this.hierarchies.get(hierarchy);
    if (levels == null) {
      // Thrown both for unknown hierarchies and for hierarchies excluded at construction.
      throw new IllegalArgumentException("No level found for the hierarchy " + hierarchy);
    }
    return levels;
  }

  /**
   * Returns the levels of all the hierarchies.
   *
   * @return all levels.
   */
  public Set<LevelIdentifier> getLevels() {
    return this.hierarchies.values().stream()
        .flatMap(List::stream)
        .collect(Collectors.toSet());
  }

  /**
   * Returns the identifiers of all the hierarchies.
   *
   * @return each hierarchy identifier.
   */
  public List<HierarchyIdentifier> getHierarchies() {
    // Returns a copy. The order follows the unmodifiable map's key order, not the order of the
    // description.
    return List.copyOf(this.hierarchies.keySet());
  }

  /**
   * Returns the ordered collection of all levels including and above the given level in a hierarchy.
   * <p>
   * Levels are ordered from top to bottom
   *
   * @param level a level in a hierarchy
   * @return a collection containing all levels to and above the given one in a hierarchy
   */
  public Collection<LevelIdentifier> findSelfAndLevelsAbove(final LevelIdentifier level) {
    final List<LevelIdentifier> levels = getLevels(level.getHierarchy());
    // A level absent from its hierarchy's list gives -1, which makes the result an empty list.
    final int selfPosition = levels.indexOf(level);

    // Returns a view of the immutable list, from the top level down to and including the given
    // level.
    return levels.subList(0, selfPosition + 1);
  }

  /**
   * Returns the ordered collection of all levels including and below the given level in a hierarchy.
   * <p>
   * Levels are ordered from top to bottom
   *
   * @param level a level in a hierarchy
   * @return a collection containing all levels to and below the given one in a hierarchy
   */
  public Collection<LevelIdentifier> findSelfAndLevelsBelow(final LevelIdentifier level) {
    final List<LevelIdentifier> levels = getLevels(level.getHierarchy());
    // A level absent from its hierarchy's list gives -1, and subList then throws an
    // IndexOutOfBoundsException.
    final int selfPosition = levels.indexOf(level);

    return levels.subList(selfPosition, levels.size());
  }

  private static List<LevelIdentifier> extractLevels(
      final HierarchyIdentifier hierarchyId,
      List<? extends IAxisLevelDescription> levelDescriptions) {
    return levelDescriptions.stream().map(level -> hierarchyId.level(level.getLevelName())).toList();
  }
}
