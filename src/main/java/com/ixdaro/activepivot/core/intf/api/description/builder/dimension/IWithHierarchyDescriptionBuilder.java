package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;

/**
 * The builder reached when a hierarchy of a dimension is complete: it can start the next hierarchy
 * of the dimension, another dimension, or build the cube.
 */
public interface IWithHierarchyDescriptionBuilder
    extends ICanBuildCubeDescription<IActivePivotInstanceDescription>, ICanStartBuildingDimensions {

  /**
   * @param name the name of the next hierarchy of the dimension
   * @return the builder of the hierarchy
   */
  IHierarchyBuilder withHierarchy(String name);

  /**
   * @param description the description of the next hierarchy of the dimension
   * @return the builder with that hierarchy added
   */
  IWithHierarchyDescriptionBuilder withHierarchy(IAxisHierarchyDescription description);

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

}
