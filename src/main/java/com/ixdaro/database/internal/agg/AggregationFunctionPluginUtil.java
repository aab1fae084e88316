package com.ixdaro.database.internal.agg;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.ISingleFieldAggregatedElement;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Set;

/**
 * Static helpers for resolving the key of an aggregation function and checking whether it is
 * supported.
 */
public class AggregationFunctionPluginUtil {
  private AggregationFunctionPluginUtil() {}

  /**
   * Get the {@code key} of an aggregation function.
   */
  public static String getAggregationFunctionKey(IAggregatedElement agg) {
    // Only single field and multi-field aggregations are supported
    if (!(agg instanceof ISingleFieldAggregatedElement)
        && !(agg instanceof IMultiFieldAggregatedElement)) {
      // Any other IAggregatedElement implementation is rejected before its function key is read.
      throw new IllegalArgumentException("Unsupported aggregation type: " + agg);
    }
    return agg.getAggregationFunction().key();
  }

  /**
   * Ensure that the aggregation function with the provided {@code pluginKey} is supported.
   *
   * @throws IxdaRoRuntimeException if the plugin key is not supported.
   */
  public static void checkFunctionIsSupported(Set<String> unsupportedFunctions, String pluginKey) {
    // Matching is exact and case-sensitive on the plugin key.
    if (unsupportedFunctions.contains(pluginKey)) {
      throw new IxdaRoRuntimeException(
          "The aggregation function with key " + pluginKey + " is not supported with DirectQuery.");
    }
  }
}
