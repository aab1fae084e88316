package com.ixdaro.activepivot.core.impl.private_.database.commons.internal.query.impl;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;

import java.util.Arrays;

/**
 * Parallel aggregation action referencing aggregate tuples.
 *
 */
public final class DeferredAggregationAction extends BoundedAction {

  final IAggregateStoreBinding binding;

  /**
   * Recording task were tuples accumulate.
   */
  // The format of this array is (chunkOffset, chunkTargetRow).
  int[] copy = new int[64];
  /**
   * Number of accumulated tuples.
   */
  int copyCount = 0;

  /**
   * Recording task were tuples accumulate.
   */
  // The format of this array is (chunkOffset, chunkTargetRow).
  int[] aggregation = new int[64];
  /**
   * Number of accumulated tuples.
   */
  int aggregationCount = 0;

  /**
   * Task tuples count threshold to trigger parallel processing.
   */
  static final int TASK_THRESHOLD = 1 << 14;

  /**
   * Constructor.
   *
   * @param binding AggregateStore binding.        Allows to push tuples effectively.
   */
  public DeferredAggregationAction(final IAggregateStoreBinding binding) {
    this.binding = binding;
  }

  /**
   * Registers a copy task.
   *
   * @param row           Row from source chunk.
   * @param projectionRow Row in copy target.
   * @return True if the underlying task should be processed.
   */
  public boolean copy(final int row, final int projectionRow) {
    // Each tuple takes two ints, so the array is full when the count reaches half its length, and
    // it then doubles: 64 ints hold 32 tuples, then 128 ints hold 64.
    if (this.copyCount >= (this.copy.length >>> 1)) {
      this.copy = Arrays.copyOf(this.copy, this.copy.length << 1);
    }

    this.copy[(this.copyCount << 1)] = row;
    this.copy[(this.copyCount << 1) + 1] = projectionRow;
    // Uses post-increment: the result is true only once the count before this tuple was at least
    // 16384, so the first true comes on the 16385th tuple.
    return this.copyCount++ >= TASK_THRESHOLD;
  }

  /**
   * Registers an aggregate task.
   *
   * @param row           Row from source chunk.
   * @param projectionRow Row in aggregation target.
   * @return True if the underlying task should be processed.
   */
  public boolean aggregate(final int row, final int projectionRow) {
    // Grows the same way as the copy buffer, doubling when the tuple count reaches half the array
    // length.
    if (this.aggregationCount >= (this.aggregation.length >>> 1)) {
      this.aggregation = Arrays.copyOf(this.aggregation, this.aggregation.length << 1);
    }

    this.aggregation[(this.aggregationCount << 1)] = row;
    this.aggregation[(this.aggregationCount << 1) + 1] = projectionRow;
    return this.aggregationCount++ >= TASK_THRESHOLD;
  }

  @Override
  public void execute(final int from, final int to)
      throws Exception {
    /*
     * Copy and aggregate.
     */
    for (int b = from; b < to; ++b) {
      // Each index from the range is one column binding, so the work is split across columns and
      // every column sees all recorded tuples; copies come before aggregations in each column.
      this.binding.getColumnBindings()[b].copy(
          this.copy,
          this.copyCount);
      this.binding.getColumnBindings()[b].aggregate(
          this.aggregation,
          this.aggregationCount);
    }
  }

  @Override
  public int getSize() {
    // The size is the number of column bindings, and a threshold of 1 lets every column be
    // processed as its own unit.
    return this.binding.getColumnBindings().length;
  }

  @Override
  public int getThreshold() {
    return 1;
  }

}
