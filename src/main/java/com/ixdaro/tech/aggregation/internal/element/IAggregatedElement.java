/*
 * Describes one aggregated output: its name, the source field names it reads, an int data type
 * code and its aggregation function.
 */
package com.ixdaro.tech.aggregation.internal.element;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;

import java.util.List;

public interface IAggregatedElement {

  String getName();

  List<String> getFieldNames();

  int getDataType();

  IGenericAggregationFunction getAggregationFunction();
}
