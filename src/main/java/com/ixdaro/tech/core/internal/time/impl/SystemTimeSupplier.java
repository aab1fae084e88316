package com.ixdaro.tech.core.internal.time.impl;

import com.ixdaro.tech.core.internal.time.ITimeSupplier;

/** {@link ITimeSupplier} giving the time of the system clock. */
public enum SystemTimeSupplier implements ITimeSupplier {

  /** The only instance. */
  INSTANCE;

  /**
   * Reads the system clock on every call; no value is cached.
   */
  @Override
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
