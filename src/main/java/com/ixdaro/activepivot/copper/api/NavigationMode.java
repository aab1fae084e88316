package com.ixdaro.activepivot.copper.api;

/**
 * How a window function picks the location it reads its value from.
 */
public enum NavigationMode {

  /** The location at the exact position is read, even when the measure is null there. */
  EXACT,

  /** Locations where the measure is null are skipped until a non-null one is found. */
  NON_NULL
}
