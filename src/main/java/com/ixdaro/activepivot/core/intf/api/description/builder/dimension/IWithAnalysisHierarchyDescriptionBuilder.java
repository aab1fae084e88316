package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregationProcedureBuilder;

/**
 * The builder reached when an analysis hierarchy is added from its description: the aggregation
 * procedure of the hierarchy may still be given.
 */
public interface IWithAnalysisHierarchyDescriptionBuilder
    extends IWithHierarchyDescriptionBuilder,
        IAggregationProcedureBuilder.IOnHierarchyAggregationProcedureBuilder<IWithAnalysisHierarchyDescriptionBuilder> {}
