package com.ixdaro.activepivot.copper.private_.procedure;

import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;

/**
 * Implementations turn a Copper-defined hierarchy into the procedure description the cube builds
 * from, using the given context.
 */
public interface ICopperAggregationProcedure {

  /**
   * Creates the {@link IAnalysisAggregationProcedureDescription} that corresponds to this
   * aggregation procedure.
   *
   * @param context the current {@link DataCubeContext}.
   * @return The procedure description.
   */
  IAnalysisAggregationProcedureDescription createAnalysisAggregationProcedureDescription(
      final DataCubeContext context);
}
