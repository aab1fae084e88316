package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.ixdaro.database.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Result of an aggregate query being built from the rows of an external database: one
 * {@link AggregateQueryResult} per partition of the result, created when the first row of the
 * partition comes. Not thread-safe: the contributions are made one at a time.
 *
 * @param <S> the type of the selection fields
 * @param <A> the type of the aggregated elements
 */
@RequiredArgsConstructor
public class TransientResult<S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

  /** Model of the result. */
  private final IResultModel<S, A> resultModel;

  /** Size of a chunk of the aggregates of a partition. */
  private final int chunkSize;

  /** Gives the size tracker of each partition. */
  private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

  /** The result of each partition, by partition id. */
  private final Map<Integer, AggregateQueryResult> results = new TreeMap<>();

  /**
   * Gives the store of a partition, created empty if the partition has none yet.
   *
   * @param partition the id of the partition
   * @return the points and aggregates of the partition
   */
  public PointAggregateStore getPointAggregateStore(final int partition) {
    // The result of a partition is created on its first call only; later calls return the same
    // store. The map is a plain TreeMap, so this must not be called concurrently.
    return this.results
        .computeIfAbsent(
            partition,
            p -> ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
                this.resultModel, this.chunkSize, this.trackerSupplier))
        .getPointAggregateStore();
  }

  /**
   * Gives the result of each partition that received rows, by increasing partition id.
   *
   * @param action receives the partition id and its result
   */
  public void forEachPartitionResult(final BiConsumer<Integer, AggregateQueryResult> action) {
    // A TreeMap iterates keys in ascending order, so partitions are visited by increasing id. A
    // partition that never received a row is absent.
    this.results.forEach(action);
  }

  /**
   * Creates the transient results of a query, all with the same model, chunk size and tracker.
   *
   * @param <S> the type of the selection fields
   * @param <A> the type of the aggregated elements
   */
  @RequiredArgsConstructor
  public static class TransientResultFactory<
      S extends IResolvedSelectionField, A extends IResolvedAggregatedElement> {

    /** Model of the result. */
    private final IResultModel<S, A> resultModel;

    /** Size of a chunk of the aggregates of a partition. */
    private final int chunkSize;

    /** Gives the size tracker of each partition. */
    private final Supplier<? extends IRetrievalResultTracker> trackerSupplier;

    /**
     * @return a new, empty transient result
     */
    public TransientResult<S, A> create() {
      // Each call returns a new result with its own empty map. Different results share only the
      // model, the chunk size and the supplier.
      return new TransientResult<>(this.resultModel, this.chunkSize, this.trackerSupplier);
    }
  }
}
