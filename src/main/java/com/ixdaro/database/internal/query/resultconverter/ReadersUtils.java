package com.ixdaro.database.internal.query.resultconverter;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStoreBindingCompiler;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/** Helper class for binding the readers to an aggregate store. */
public class ReadersUtils {

  /**
   * Not instantiatable.
   */
  private ReadersUtils() {
    // nothing
  }

  /**
   * Binds a buffer to another buffer __IN PLACE__, meaning no object is created, the bindings just
   * point to the other buffer.
   *
   * @param target the target buffer to bind from.
   * @param source the buffer containing the records to bind to.
   * @return an {@link IAggregateStoreBinding} that allows reading values from the target aggregate
   *     store.
   */
    static IAggregateStoreBinding bindReaders(
            final IAggregateStore target, final IAggregateStore source) {

        // Column i of the target is bound to column i of the source, so both stores must have the
        // same column layout and the source at least as many columns.
        final int columnCount = target.getColumnCount();
        final IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnBindings[i] = target.bindAggregates(source.getColumn(i), i);
        }

        // Returns a single binding whose copy and aggregate calls act on all the columns together.
        return AggregateStoreBindingCompiler.getBinding(target, columnBindings);
    }

    /**
   * Binds an aggregate store to a set of {@link IPositionalReader readers} in place, meaning no
   * object other than the {@link IAggregateStoreBinding binding} is created.
   *
   * @param aggregateStore the target buffer to bind from.
   * @param readers the readers containing the values to bind to.
   * @return an {@link IAggregateStoreBinding} that allows reading values from the target aggregate
   *     store.
   */
  static IAggregateStoreBinding bindReaders(
      final IAggregateStore aggregateStore, final List<IPositionalReader> readers) {

    // Only the first columnCount readers are used. A shorter reader list throws
    // IndexOutOfBoundsException.
    final int columnCount = aggregateStore.getColumnCount();
    final IAggregationBinding[] columnBindings = new IAggregationBinding[columnCount];
    for (int i = 0; i < columnCount; i++) {
      columnBindings[i] = aggregateStore.bindAggregates(readers.get(i), i);
    }

    return AggregateStoreBindingCompiler.getBinding(aggregateStore, columnBindings);
  }
}
