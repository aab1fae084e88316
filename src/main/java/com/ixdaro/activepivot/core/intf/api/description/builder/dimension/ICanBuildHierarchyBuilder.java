package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFolder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHide;

/**
 * The builder of a hierarchy that has a level: more levels may be added, the hierarchy may still
 * be changed, and the next hierarchy, dimension or the cube may follow.
 */
public interface ICanBuildHierarchyBuilder
    extends IWithHierarchyDescriptionBuilder,
        ICanStartBuildingLevel,
        ICanHaveFolder<ICanBuildHierarchyBuilder>,
        ICanHide<ICanBuildHierarchyBuilder> {

  /** @return this builder, the hierarchy being the default one of its dimension */
  ICanBuildHierarchyBuilder asDefaultHierarchy();

}
