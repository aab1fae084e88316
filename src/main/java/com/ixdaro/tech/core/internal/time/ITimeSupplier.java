package com.ixdaro.tech.core.internal.time;

/** Source of the current time, which tests can replace by a clock of their own. */
@FunctionalInterface
public interface ITimeSupplier {

  /**
   * Gets the current time.
   *
   * @return the current time, in milliseconds since the epoch
   */
  long currentTimeMillis();
}
