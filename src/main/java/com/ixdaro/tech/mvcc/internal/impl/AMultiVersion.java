package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.internal.IMultiVersion;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Partial implementation of a multi-version object. It provides functionalities to keep track of
 * the most latest version and may be used by more elaborate multi-version objects for which
 * versions are linked together.
 *
 * @param <V> The type of versions stored in the multi-version object.
 *
 */
public abstract class AMultiVersion<V extends AVersion> implements IMultiVersion {

  /**
   * The most latest version. This field is updated atomically so that no locking is
   * needed to retrieve the most latest version.
   */
  private final AtomicReference<V> latest;

  /**
   * Creates a multi-version object.
   */
  protected AMultiVersion() {
    // Starts empty, so getMostRecentVersion returns null until setLatest is first called.
    this.latest = new AtomicReference<>();
  }

  @Override
  public V getMostRecentVersion() {
    return this.latest.get();
  }

  /**
   * Sets the most latest version to the provided version.
   *
   * @param newLatest The new most latest version.
   */
  protected void setLatest(final V newLatest) {
    // A plain set, not a compare-and-set: the last writer wins, so callers must order their own
    // updates.
    this.latest.set(newLatest);
  }

}
