/*
 * Holds a multi-field aggregate's name, source field names, result type code, per-field type codes
 * and multi-source function in final fields. Lombok @Data generates the getters the interfaces
 * require, plus equals, hashCode and toString.
 */
package com.ixdaro.tech.aggregation.internal.element.impl;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;

import java.util.List;

import lombok.Data;

@Data
public class MultiFieldAggregatedElement implements IMultiFieldAggregatedElement {

  private final String name;
  private final List<String> fieldNames;
  private final int dataType;
  private final int[] fieldTypes;
  private final IMultiSourceAggregationFunction aggregationFunction;

  /**
   * Keeps the given list and array themselves rather than copies, so later changes the caller
   * makes to them show through the getters.
   */
  public MultiFieldAggregatedElement(
      String name,
      List<String> fieldNames,
      int dataType,
      int[] fieldTypes,
      IMultiSourceAggregationFunction aggregationFunction) {
    this.name = name;
    this.fieldNames = fieldNames;
    this.dataType = dataType;
    this.fieldTypes = fieldTypes;
    this.aggregationFunction = aggregationFunction;
  }
}
