package com.ixdaro.tech.core.internal.trove.impl;

import gnu.trove.impl.sync.TSynchronizedIntObjectMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import lombok.EqualsAndHashCode;

/** Simple derived class from {@link TSynchronizedIntObjectMap}. */
@EqualsAndHashCode(callSuper = false)
public class QSynchronizedIntObjectMap<V> extends TSynchronizedIntObjectMap<V> {

  private static final long serialVersionUID = 60106L;

  /**
   * Constructor of the thread safe map.
   *
   * @param m the map to synchronize.
   */
  public QSynchronizedIntObjectMap(final TIntObjectHashMap<V> m) {
    super(m);
    // The concrete map is kept alongside the synchronized view so that getUnderlying can return it
    // without a cast.
    this.underlying = m;
  }

  /**
   * Should ONLY be used in place of casting to the underlying type (e.g for serializing).
   *
   * @return the underlying map.
   */
  public TIntObjectMap<V> getUnderlying() {
    // Access through this reference bypasses the synchronization of the wrapper.
    return this.underlying;
  }

  /** The synchronized map. */
  protected final TIntObjectHashMap<V> underlying;
}
