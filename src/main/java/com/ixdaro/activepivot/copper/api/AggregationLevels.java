package com.ixdaro.activepivot.copper.api;

/**
 * Tells which of the given levels a location must be at (or below) for a masked measure to be
 * evaluated there.
 */
public enum AggregationLevels {

  /** The location must be at or below every given level. */
  ANY,

  /** The location must be at or below at least one of the given levels. */
  ALL
}
