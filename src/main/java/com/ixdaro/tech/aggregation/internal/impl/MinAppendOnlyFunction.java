package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/**
 * Finds the minimum of all past values or the minimum of the current value (when present) and all
 * past values of a given field.
 */
public class MinAppendOnlyFunction extends AMinFunction {

  private static final long serialVersionUID = 60102L;

  /** Key to use for this plugin. */
  public static final String PLUGIN_KEY = "MIN_APPEND_ONLY";

  /** Constructor. */
  public MinAppendOnlyFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  /**
   * Returns itself, so no history-based variant is swapped in when removals are requested.
   */
  @Override
  public IAggregationFunction withRemovalSupport() {
    return this;
  }
}
