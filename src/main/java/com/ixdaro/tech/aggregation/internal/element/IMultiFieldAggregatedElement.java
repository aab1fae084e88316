/*
 * Narrows a typed element so that its aggregation function is the multi-source kind, fed from
 * several fields.
 */
package com.ixdaro.tech.aggregation.internal.element;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;

public interface IMultiFieldAggregatedElement extends ITypedAggregatedElement {

  @Override
  IMultiSourceAggregationFunction getAggregationFunction();
}
