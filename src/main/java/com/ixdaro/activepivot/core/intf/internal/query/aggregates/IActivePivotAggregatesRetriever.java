package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/** Aggregates retriever for IActivePivot implementations. */
public interface IActivePivotAggregatesRetriever {

  /**
   * Asynchronously retrieves the aggregates of the given measures at the given locations.
   *
   * @param completableFuture the parent completer
   * @param locations the locations to retrieve
   * @param measureNames the names of the measures to retrieve
   * @return the future cell set
   */
  Future<ICellSet> retrieveAggregatesAsync(
      CountedCompleter<?> completableFuture,
      Collection<ILocation> locations,
      Collection<String> measureNames);

  /**
   * Retrieves the results of the given retrievals.
   *
   * @param measuresProvider the {@link IMeasuresProvider} containing information about the
   *     filtering and transforming used to produce the final user result
   * @param retrievals the descriptions of the retrievals to perform
   * @return the scoped result of the retrievals
   */
  IScopedAggregatesRetrievalResult getResults(
      IMeasuresProvider measuresProvider,
      Collection<? extends IAggregatesRetrievalDescription> retrievals);
}
