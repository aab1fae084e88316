package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Lombok makes the field private and final and generates a constructor taking the provider
 * version.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
public class JustInTimeSinglePartitionRetriever {

  private final JustInTimeAggregateProviderVersion providerVersion;

  /**
   * Returns an {@link IInternalAggregatesRetrievalResult} composed of requested data.
   *
   * @param retrieval                The description of the aggregates to retrieve.
   * @param executionContext         The context for this execution.
   * @param sizeTrackerSupplier      A supplier that should generate the {@link IRetrievalResultTracker} used by the query.
   * @return An {@link IInternalAggregatesRetrievalResult} implementation containing the retrieved aggregates, or
   * <code>null</code> if no aggregate could be retrieved.
   */
  public IInternalAggregatesRetrievalResult retrieveAggregates(
      final IScopedAggregatesRetrievalDescription retrieval,
      final IAggregateProviderExecutionContext executionContext,
      final Supplier<IRetrievalResultTracker> sizeTrackerSupplier
  ) {
    final JustInTimeAggregateProviderBase base = this.providerVersion.getBase();
    final AJustInTimeQuery query = base.createQuery(retrieval, executionContext, sizeTrackerSupplier, null);
    if (query instanceof AJustInTimeQuery.SimpleJustInTimeQuery) {
      final AJustInTimeQuery.SimpleJustInTimeQuery jitQuery = (AJustInTimeQuery.SimpleJustInTimeQuery) query;
      // The same supplier given to createQuery is attached to the executed query, so the run
      // tracks result size with a fresh tracker.
      final IAggregateQueryResult resultStore = jitQuery.query.withSizeTracker(
          sizeTrackerSupplier).run();
      // Null when the query returns no points, matching the documented null return.
      return jitQuery.converter.convert(resultStore);
    } else {
      // The only other expected kind; the assertion checks this only when assertions are enabled,
      // and nothing is run for it.
      assert query instanceof AJustInTimeQuery.NoopConditionQuery : query;
      return null;
    }
  }

}
