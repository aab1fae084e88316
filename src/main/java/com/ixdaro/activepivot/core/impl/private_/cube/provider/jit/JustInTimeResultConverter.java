package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationList;
import com.ixdaro.activepivot.core.impl.internal.impl.SinglePointLocationList;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.MeasureTypeByName;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

/**
 * To convert a query result into a point list.
 */
public class JustInTimeResultConverter {

  /**
   * Measures in the context.
   */
  protected final MeasureTypeByName measures;

  /**
   * Scope location of the retrieval.
   */
  protected final IScopeLocation scope;

  /**
   * the where filter.
   */
  protected final ICubeFilter filter;

  /**
   * @param measures the measures of the cube
   * @param location the scope location of the retrieval
   * @param filter   filter for the location
   */
  public JustInTimeResultConverter(
      final MeasureTypeByName measures,
      final IScopeLocation location,
      final ICubeFilter filter) {
    this.measures = measures;
    this.scope = location;
    this.filter = filter;
  }

  /**
   * Get a {@link IPartitionedAggregateResultAcceptor} from the given {@link IPartitionedGenericResultAcceptor}.
   *
   * @param acceptor The result acceptor.
   * @return The query acceptor converting each query result before passing it to the given acceptor.
   */
  public IPartitionedAggregateResultAcceptor getQueryAcceptor(final IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor) {
    // Conversion happens lazily, once per partition result, as results reach the wrapping
    // acceptor.
    return new JustInTimeResultConverterAcceptor(acceptor);
  }

  /**
   * Converts the result into a retrieval result.
   */
  public PointListRetrievalResult convert(IAggregateQueryResult queryResult) {

    // A missing query result is passed on as null rather than as an empty result, so acceptors
    // must handle null per partition.
    if (queryResult == null) {
      return null;
    }

    IPointAggregateStore resultStore = queryResult.getPointAggregateStore();

    final IFixedLengthIntegerArrayDictionary projectionIndex = resultStore.getPoints();
    final IAggregateStore projectedAggregates = resultStore.getAggregates();
    final IRetrievalResultTracker tracker = resultStore.getResultTracker();

    // No projected points, whether the dictionary is null or empty, also yields null, so callers
    // never receive a result with zero points.
    if (projectionIndex != null && projectionIndex.size() > 0) {

      final IPointLocationList pointLocationList;

      // A location without ranges describes exactly one point, so the scope alone is enough and
      // the projection index is not read.
      if (!this.scope.getCleansedLocation().isRange()) {

        pointLocationList = new SinglePointLocationList(this.scope);

      } else {

        // With ranges, each entry of the projection index gives one point of the scope, in
        // dictionary order.
        pointLocationList = new PointLocationList(this.scope, projectionIndex);

      }

      // Package in result container
      return new PointListRetrievalResult(
          this.scope,
          this.filter,
          pointLocationList,
          projectedAggregates,
          this.measures,
          null,
          tracker
      );

    } else {

      return null;

    }
  }

  /**
   * Non-static so that each conversion uses the scope, filter and measures of the enclosing
   * converter.
   */
  private class JustInTimeResultConverterAcceptor implements IPartitionedAggregateResultAcceptor {

    private final IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> resultAcceptor;

    public JustInTimeResultConverterAcceptor(final IPartitionedGenericResultAcceptor<IInternalAggregatesRetrievalResult> acceptor) {
      this.resultAcceptor = acceptor;
    }

    @Override
    public void onResult(int partitionId, IAggregateQueryResult queryResult) {
      // The converted value may be null for an empty or missing partition result and is forwarded
      // unchanged.
      this.resultAcceptor.onResult(partitionId, JustInTimeResultConverter.this.convert(queryResult));
    }

    @Override
    public void complete() {
      this.resultAcceptor.complete();
    }

    @Override
    public void completeExceptionally(Throwable ex) {
      this.resultAcceptor.completeExceptionally(ex);
    }
  }


}
