package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

/** Finds the minimum value of a given field. */
public class MinFunction extends AMinFunction {

  private static final long serialVersionUID = 60102L;

  /** Key to use for this plugin. */
  public static final String PLUGIN_KEY = "MIN";

  /** Constructor. */
  public MinFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  /**
   * Removals need the full set of past values, so the history-based MIN_HISTORY function is looked
   * up and used instead.
   */
  @Override
  public IAggregationFunction withRemovalSupport() {
    return (IAggregationFunction) IGenericAggregationFunction.getFunction(MinHistoryFunction.PLUGIN_KEY);
  }
}
