package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFolder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHide;

/** Builder of a hierarchy with no level yet. */
public interface IHierarchyBuilder
    extends ICanStartBuildingLevel,
        ICanBeFactless,
        ICanHaveFolder<IHierarchyBuilder>,
        ICanHide<IHierarchyBuilder> {

  /** @return the builder of the level named as the hierarchy */
  ICanStartBuildingLevel.ICanBuildLevelBuilder withLevelOfSameName();

  /** @return this builder, the hierarchy being the default one of its dimension */
  IHierarchyBuilder asDefaultHierarchy();

  /** @return this builder, the hierarchy having no ALL level */
  IHierarchyBuilder slicing();

  /** @return this builder, the members of the hierarchy being computed when queried */
  IHierarchyBuilder virtual();

  /**
   * @param key a property of the hierarchy
   * @param value its value
   * @return this builder
   */
  IHierarchyBuilder withHierarchyProperty(String key, String value);

}
