/*
 * Fits an element that reads a single field into the general element contract.
 */
package com.ixdaro.tech.aggregation.internal.element;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

import java.util.List;

public interface ISingleFieldAggregatedElement extends IAggregatedElement {

  String getFieldName();

  /**
   * Wraps the one field name in an immutable single-item list; List.of throws if the name is null.
   */
  @Override
  default List<String> getFieldNames() {
    return List.of(getFieldName());
  }

  @Override
  IGenericAggregationFunction getAggregationFunction();
}
