package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/**
 * Wrapper class for the buffer an aggregate store and the binding to the {@link
 * IPositionalReader readers} of the result used to fill this aggregate store.
 */
record AggregateStoreWithBinding(
    IAggregateStore aggregateStore, IAggregateStoreBinding binding) {

  /**
   * Wraps the measures with their readers from the {@link IPositionalReader readers}.
   *
   * @param aggregateStore the measures of the aggregate store.
   * @param readers the {@link IPositionalReader readers} of the result used to fill this aggregate
   *     store.
   */
  AggregateStoreWithBinding(
      final IAggregateStore aggregateStore, final List<IPositionalReader> readers) {
    // The binding is made once, when the buffer is built. This pairs aggregate column i with
    // reader i, so the reader list must follow the aggregated elements' order.
    this(aggregateStore, ReadersUtils.bindReaders(aggregateStore, readers));
  }
}
