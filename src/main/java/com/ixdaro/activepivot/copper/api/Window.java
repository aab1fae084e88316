package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;

/**
 * The set of locations along a hierarchy over which an analytic measure is computed.
 */
public interface Window {

  /**
   * Reverses the order in which the members of the window are walked.
   *
   * @return the reversed window
   */
  Window reverse();

  /**
   * Restarts the window at each member of the given level.
   *
   * @param level the partitioning level
   * @return the partitioned window
   */
  Window partitionBy(CopperLevel level);

  /**
   * Bounds the window to the locations between {@code start} and {@code end} positions from the
   * current one (both included).
   *
   * @param start the first position, relative to the current location
   * @param end the last position, relative to the current location
   * @return the bounded window
   */
  Window rangeBetween(int start, int end);
}
