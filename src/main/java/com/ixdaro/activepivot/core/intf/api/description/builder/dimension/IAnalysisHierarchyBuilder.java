package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;

import java.util.function.Consumer;

/**
 * Builder of an analysis hierarchy. The hierarchy is complete: the dimension can go on, and its
 * description can still be customized.
 */
public interface IAnalysisHierarchyBuilder
    extends IDimensionBuilder,
        IWithHierarchyDescriptionBuilder,
        IAggregationProcedureBuilder.IOnHierarchyAggregationProcedureBuilder<IAnalysisHierarchyBuilder> {

  /**
   * @param customizer changes the description of the hierarchy
   * @return this builder
   */
  IAnalysisHierarchyBuilder withCustomizations(Consumer<IHierarchyDescription> customizer);

}
