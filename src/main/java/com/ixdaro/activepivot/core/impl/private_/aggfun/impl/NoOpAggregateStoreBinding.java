/*
 * Provides a shared binding whose copy, aggregate and disaggregate calls all return without doing
 * anything, and which reports no column bindings. It holds no state, so any number of callers can
 * share the one instance.
 */
package com.ixdaro.activepivot.core.impl.private_.aggfun.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;

/**
 * Implementation of {@link IAggregateStoreBinding} which does nothing in the aggregation phase.
 */
public final class NoOpAggregateStoreBinding implements IAggregateStoreBinding {

  /** Empty array. */
  protected static final IAggregationBinding[] EMPTY_ARRAY = new IAggregationBinding[0];

  /** The unique instance of this class. */
  public static final IAggregateStoreBinding INSTANCE = new NoOpAggregateStoreBinding();

  /**
   * Private so that INSTANCE stays the only object of this class.
   */
  private NoOpAggregateStoreBinding() {
    // Empty constructor
  }

  @Override
  public void copy(final int from, final int to) {
  }

  @Override
  public void copy(final int[] mapping, final int length) {
  }

  @Override
  public void aggregate(final int from, final int to) {
  }

  @Override
  public void aggregate(final int[] mapping, final int length) {
  }

  @Override
  public void disaggregate(final int from, final int to) {
  }

  @Override
  public IAggregationBinding[] getColumnBindings() {
    // Returns the same zero-length array on every call.
    return EMPTY_ARRAY;
  }
}
