package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;

/**
 * Contextual store for {@link InnerJoinAnalysisAggregationProcedure} computation.
 */
public interface IJoinContext {

  /**
   * Iterates over all the records selected by this join procedure and passes
   * each record to {@code resultConsumer}.
   *
   * @param primitiveRetrievalLocation  location at which primitive values should
   *                                    be retrieved
   * @param targetLocationBuilder       location builder for the target locations
   *                                    of the results
   * @param resultConsumer              the consumer that receives the
   *                                    iterated tuples
   */
  void forEach(
      IPointLocationReader primitiveRetrievalLocation,
      IPointLocationBuilder targetLocationBuilder,
      IAnalysisAggregationProcedure.ResultConsumer resultConsumer);
}
