package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Definition of a "partial" provider.
 *
 *
 */
public interface IPartialProviderDefinition extends IAggregateProviderDefinition {

  /**
   * Redeclared so a partial provider always exposes the name inherited from the aggregate provider
   * definition.
   */
  @Override
  String getName();

  /**
   * Returns the scope of the aggregate provider.
   *
   * @return a map of identifier of hierarchies in scope to their aggregate provider stores
   */
  Map<HierarchyIdentifier, String> getScope();

  /**
   * Returns the names of the underlying measures of cube included in the scope.
   *
   * @return the names of the measures to include in the scope
   */
  Collection<String> getMeasures();

  /**
   * Returns whether this aggregate provider includes hierarchies defined in the cube.
   *
   * @return whether hierarchies are included
   */
  boolean getIncludeHierarchies();

  /**
   * Returns whether this aggregate provider includes measures defined in the cube.
   *
   * @return whether measures are included
   */
  boolean getIncludeMeasures();

  /**
   * Filters applied to a partial provider's scope, keyed by level identifier; forEach regroups the
   * same filters per hierarchy, with each inner map keyed by a field name.
   */
  interface IPartialProviderFilters {

    /**
     * Returns the levels that are included in the scope with their related filter.
     *
     * @return the levels to include in the scope
     */
    Map<LevelIdentifier, Object> getLevelFilters();

    /**
     * Executes the given action for each hierarchy in the scope.
     * The action contains its related field filters for each level.
     *
     * @param action the function to apply on each hierarchy.
     */
    void forEach(BiConsumer<HierarchyIdentifier, Map<String, Object>> action);
  }
}
