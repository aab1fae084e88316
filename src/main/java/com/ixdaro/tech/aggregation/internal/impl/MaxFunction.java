/*
 * Max function under key MAX whose removal-supporting form is obtained by calling
 * IGenericAggregationFunction.getFunction with MaxHistoryFunction's key and casting the result to
 * IAggregationFunction.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

/**
 * Max aggregation function which does not support removal.
 *
 */
public class MaxFunction extends AMaxFunction {

  /** SUID */
  private static final long serialVersionUID = 60_102L;

  /** Plugin key */
  public static final String PLUGIN_KEY = "MAX";

  public MaxFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public IAggregationFunction withRemovalSupport() {
    return (IAggregationFunction) IGenericAggregationFunction.getFunction(MaxHistoryFunction.PLUGIN_KEY);
  }
}
