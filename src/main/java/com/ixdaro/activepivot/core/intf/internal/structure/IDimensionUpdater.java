/*
 * Setter-style operations that change one dimension's visibility, measure groups, type,
 * description and default hierarchy, with getIdentifier naming the dimension.
 */
package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;

import java.util.Collection;

public interface IDimensionUpdater {

  DimensionIdentifier getIdentifier();

  void visible(boolean visible);

  void measureGroups(Collection<String> groupIdentifiers);

  void type(IDimension.DimensionType type);

  void description(String description);

  /**
   * Takes a plain hierarchy name, not a full hierarchy identifier.
   */
  void defaultHierarchy(String hierarchyName);
}
