package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;

/** Represents aggregates that can be directly retrieved from the cache. */
public interface ICachedAggregates {

  /**
   * Returns the identifier of the query that computed these aggregates.
   */
  int getComputingQueryId();

  ILocation getLocation();

  /**
   * Returns the size of the cached aggregates.
   */
  int getSize();

  /**
   * Combines the primitive values of the measure with the given name into the given result.
   */
  IInternalAggregatesRetrievalResult combinePrimitives(
      String name, IInternalAggregatesRetrievalResult writer);

  /**
   * Writes the result for the input ({@link IMeasureMember}, {@link ILocation}) pair with a writer
   * created by the factory given as argument.
   *
   * @param measure The {@link IMeasureMember} whose result is written.
   * @param cellSetWriterFactory The {@link IBufferedCellSetWriterFactory} for which the result is
   *     written.
   */
  void writeResult(
      final IMeasureMember measure, final IBufferedCellSetWriterFactory cellSetWriterFactory);

  /**
   * Notifies the Aggregates cache that we want to find the dependency associated to the pair
   * ({@link IPostProcessedMeasure}, {@link ICompletablePostProcessedRetrievalResultWriter}).
   *
   * @param measure The {@link IPostProcessedMeasure} to be computed.
   * @param callback The {@link ICompletablePostProcessedRetrievalResultWriter} to notify after
   *     having computed the result associated to the {@link IPostProcessedMeasure}.
   */
  void contributeToRetrieval(
      IPostProcessedMeasure measure, ICompletablePostProcessedRetrievalResultWriter callback);
}
