package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.private_.aggfun.impl.NoOpAggregateStoreBinding;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class used to join several {@link IAggregateStore aggregate stores}.
 *
 * <p>All measures with the same name across all the provided stores will be joined.
 *
 * <p>Since an aggregate store may have several rows representing the same coordinates, only the
 * values from the first store will be copied, then values from all the other stores will be
 * aggregated on top of the copied values. Therefore, the first store should be the store which
 * gathers the most values and the other stores are probably freshly cleared ones. To do so,
 * {@link #setSourceRow(int, int) call the method} for each store in the order given in the
 * constructor.
 *
 * <p>The {@code IAggregatingFunction aggregationFunction} of common measures between the different
 * aggregate stores must be the same to ensure proper behaviour.
 */
public class AggregateStoresJoiner {

  /** The resulting store. We will copy and aggregate values from {@link #stores} on top of it. */
  private final IAggregateStore result;

  /** The stores to join. */
  private final List<? extends IAggregateStore> stores;

  /** The aggregate store bindings to use for common measures between each store and the result */
  private final IAggregateStoreBinding[] bindings;

  /** The aggregate store bindings to use for default measures values */
  private final IAggregateStoreBinding[] defaultValuesBindings;

  /** The row identifiers corresponding to the row containing the current source values. */
  private final int[] sourceRows;

  /** The data whether the default measure values should be used. */
  private final boolean[] useDefaultValues;

  /**
   * Builds a joiner for the givens aggregate stores and configure it.
   *
   * <p>Measures from each store will be aggregated to the corresponding measure in the result store
   * according to the aggregation function used by the measure. If several aggregate stores store
   * values for the same measure, they will be aggregated in the order of the collection.
   *
   * @param result the result store.
   * @param stores the stores to aggregate.
   * @param measuresDefaultValues the default measure values for each store.
   */
  public AggregateStoresJoiner(
      IAggregateStore result,
      List<? extends IAggregateStore> stores,
      List<? extends Map<IAggregatedMeasure, Object>> measuresDefaultValues) {
    // The sourceRows and useDefaultValues arrays are indexed by store position.
    // measuresDefaultValues is expected to follow the same order, because bindings and
    // defaultValuesBindings are both indexed by that position.
    this.stores = stores;
    this.sourceRows = new int[stores.size()];
    this.useDefaultValues = new boolean[stores.size()];
    this.result = result;
    this.bindings = createBindings();
    this.defaultValuesBindings = createDefaultValuesBindings(measuresDefaultValues);
  }

  /**
   * Sets a source row for a given store.
   *
   * @param storeIndex the index of the store in the list of stores this joiner was created from.
   * @param row the row to aggregate from this store.
   */
  public void setSourceRow(final int storeIndex, final int row) {
    // Clears the default flag so the real row is used, even if useDefaultValues was called earlier
    // for this store.
    this.sourceRows[storeIndex] = row;
    this.useDefaultValues[storeIndex] = false;
  }

  /**
   * Sets a flag to signal that the default measure values should be used.
   *
   * @param storeIndex the index of the store in the list of stores this joiner was created from.
   */
  public void useDefaultValues(final int storeIndex) {
    // Row 0 is the single row of the default-value store built in createDefaultValuesBinding.
    this.sourceRows[storeIndex] = 0;
    this.useDefaultValues[storeIndex] = true;
  }

  /** Aggregates the set source rows on top of the given target row. */
  public void aggregateValues(final int targetRowId) {
    // Grows the result so targetRowId is addressable. For example, targetRowId 9 requires a
    // capacity of 10.
    result.ensureCapacity(targetRowId + 1);
    // A zero count marks an unwritten target row, so values are copied instead of aggregated onto
    // stale content.
    if (result.count(targetRowId) == 0) {
      // If the target row is empty we just copy the set source rows as it is.
      for (int r = 0, len = this.sourceRows.length; r < len; ++r) {
        final int otherRowId = this.sourceRows[r];

        // A negative source row means this store contributes nothing to the target row.
        if (otherRowId >= 0) {
          if (this.useDefaultValues[r]) {
            this.defaultValuesBindings[r].copy(otherRowId, targetRowId);
          } else {
            this.bindings[r].copy(otherRowId, targetRowId);
          }
        }
      }
    } else {
      // Otherwise we aggregate them on the top of it to have the proper resulting value.
      for (int r = 0, len = this.sourceRows.length; r < len; ++r) {
        final int otherRowId = this.sourceRows[r];

        if (otherRowId >= 0) {
          if (this.useDefaultValues[r]) {
            this.defaultValuesBindings[r].aggregate(otherRowId, targetRowId);
          } else {
            this.bindings[r].aggregate(otherRowId, targetRowId);
          }
        }
      }
    }
  }

  private IAggregateStoreBinding[] createBindings() {
    // A one-element array lets the lambda change state. Only the first store's binding carries the
    // record count, so the count is not summed once per store.
    final boolean[] copyCountPending = {true};
    // The count will be copied once per row from the first store only.
    return this.stores.stream()
        .map(
            store -> {
              final boolean copyCount = copyCountPending[0];
              copyCountPending[0] = false;
              return createBinding(this.result, store, copyCount);
            })
        .toArray(IAggregateStoreBinding[]::new);
  }

  private IAggregateStoreBinding createBinding(
      final IAggregateStore result, final IAggregateStore store, final boolean bindCount) {
    final Set<String> measuresToBind = computeCommonMeasures(result, store);

    // With no common measures, the whole store is passed unfiltered to the partial bind.
    final IAggregateStore sourceStore =
        measuresToBind.isEmpty() ? store : store.filterByName(measuresToBind);

    return result.partialBindAggregates(sourceStore, bindCount);
  }

  private Set<String> computeCommonMeasures(IAggregateStore store1, IAggregateStore store2) {
    final Set<String> commonMeasures = new HashSet<>(store1.getAvailableMeasures());
    commonMeasures.retainAll(store2.getAvailableMeasures());
    return commonMeasures;
  }

  private IAggregateStoreBinding[] createDefaultValuesBindings(
      List<? extends Map<IAggregatedMeasure, Object>> measuresDefaultValues) {
    return measuresDefaultValues.stream()
        .map(this::createDefaultValuesBinding)
        .toArray(IAggregateStoreBinding[]::new);
  }

  private IAggregateStoreBinding createDefaultValuesBinding(
      Map<IAggregatedMeasure, Object> measuresDefaultValues) {
    if (measuresDefaultValues != null && !measuresDefaultValues.isEmpty()) {
      final AggregateStore defaultStore =
          new AggregateStore(measuresDefaultValues.keySet(), true);
      defaultStore.ensureCapacity(1);
      measuresDefaultValues.forEach(
          (measure, defaultValue) -> {
            final int storeColumnIdx = defaultStore.getColumnIndex(measure.getName());
            // Every key of the map was used to build the store's columns, so its name must resolve
            // to a column.
            assert storeColumnIdx >= 0;
            defaultStore.write(0, storeColumnIdx, defaultValue);
          });
      // Default values never carry the record count; only the first real store's binding does.
      return this.result.partialBindAggregates(defaultStore, false);
    } else {
      // A null or empty map of defaults gives a binding that does nothing, so that store adds no
      // default values.
      return NoOpAggregateStoreBinding.INSTANCE;
    }
  }
}
