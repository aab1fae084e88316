/*
 * Holds string plugin keys of internal aggregation functions; the private constructor blocks
 * instantiation.
 */
package com.ixdaro.tech.aggregation.internal;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Constants of internal aggregation functions.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class InternalAggregationFunction {

  public static final String APPROX_DISTINCT_COUNT_PLUGIN_KEY = "APPROX_COUNT_DISTINCT";
}
