package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHide;

/** Builder of a dimension: a dimension is complete once it has a hierarchy. */
public interface IDimensionBuilder extends ICanHide<IDimensionBuilder> {

  /**
   * @param name the name of the hierarchy
   * @return the builder of the hierarchy
   */
  IHierarchyBuilder withHierarchy(String name);

  /**
   * @param description the description of a hierarchy
   * @return the builder with that hierarchy added
   */
  IWithHierarchyDescriptionBuilder withHierarchy(IAxisHierarchyDescription description);

  /** @return the builder of the hierarchy named as the dimension */
  IHierarchyBuilder withHierarchyOfSameName();

  /**
   * @param pluginKey the plugin key of an analysis hierarchy, also its name
   * @return the builder of the analysis hierarchy
   */
  IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey);

  /**
   * @param hierarchyName the name of the analysis hierarchy
   * @param pluginKey its plugin key
   * @return the builder of the analysis hierarchy
   */
  IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey);

  /**
   * @param description the description of an analysis hierarchy
   * @return the builder with that hierarchy added
   */
  IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription description);

  /**
   * @param type the type of the dimension
   * @return this builder
   */
  IDimensionBuilder withType(IDimension.DimensionType type);

  /**
   * @param groups the measure groups of the dimension
   * @return this builder
   */
  IDimensionBuilder withMeasureGroups(String... groups);

  /**
   * @param key a property of the dimension
   * @param value its value
   * @return this builder
   */
  IDimensionBuilder withDimensionProperty(String key, String value);

}
