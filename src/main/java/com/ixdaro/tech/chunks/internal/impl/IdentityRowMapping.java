package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/** {@link IRowMapping} implementation which doesn't perform any mapping. */
public class IdentityRowMapping implements IRowMapping {

  /** Instance that can be used in place of a full {@link IdentityRowMapping}. */
  public static final IdentityRowMapping INSTANCE = new IdentityRowMapping();

  /** Private to force unique instance. */
  private IdentityRowMapping() {
    // do nothing
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // No memory footprint
    return new DefaultMemoryStatistic.Builder().withCreatorClasses(getClass()).build();
  }

  /**
   * Every row maps to itself, and no row counts as missing.
   */
  @Override
  public int get(final int row) {
    return row;
  }

  @Override
  public int getOrDefault(final int row, final int defaultValue) {
    // The default is never returned, because no row is ever unmapped.
    return row;
  }

  /**
   * There is no size; callers must not ask this instance for one.
   */
  @Override
  public int size() {
    throw new UnsupportedOperationException("IdenticalRowMapping is only used as a marker");
  }

  @Override
  public Runnable destroy() {
    // Nothing is held, so the shared empty cleaner is returned.
    return ActiveCollector.EMPTY_CLEANER;
  }
}
