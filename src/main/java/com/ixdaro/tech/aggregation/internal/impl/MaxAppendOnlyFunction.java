/*
 * Max function registered under MAX_APPEND_ONLY whose withRemovalSupport returns this very
 * instance, so asking for removal support gives no history-based variant.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregationFunction;

/**
 * Max aggregation function which does not support removal.
 *
 */
public class MaxAppendOnlyFunction extends AMaxFunction {

  /** SUID */
  private static final long serialVersionUID = 60_102L;

  /** Plugin key */
  public static final String PLUGIN_KEY = "MAX_APPEND_ONLY";

  public MaxAppendOnlyFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public IAggregationFunction withRemovalSupport() {
    return this;
  }
}
