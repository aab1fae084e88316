/*
 * Holds a single-field aggregate, built either from a function instance or by looking one up by
 * key through fromRegistry. Lombok @Data supplies getters, equals and hashCode, while toString
 * shows only the name.
 */
package com.ixdaro.tech.aggregation.internal.element.impl;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.ISingleFieldAggregatedElement;

import lombok.Data;
import lombok.ToString;

@Data
@ToString(onlyExplicitlyIncluded = true)
public class SingleFieldAggregatedElement implements ISingleFieldAggregatedElement {

  @ToString.Include
  private final String name;
  private final String fieldName;
  private final int dataType;
  private final IGenericAggregationFunction aggregationFunction;

  /**
   * Lookup goes through IGenericAggregationFunction.getFunction, and its result reaches the
   * constructor unchecked, so any key validation rests on that lookup.
   */
  public static SingleFieldAggregatedElement fromRegistry(
      final String name,
      final String fieldName,
      final int dataType,
      final String functionKey) {
    final var function = IGenericAggregationFunction.getFunction(functionKey);
    return new SingleFieldAggregatedElement(name, fieldName, dataType, function);
  }

  public SingleFieldAggregatedElement(
      final String name,
      final String fieldName,
      final int dataType,
      final IGenericAggregationFunction aggregationFunction) {
    this.name = name;
    this.fieldName = fieldName;
    this.dataType = dataType;
    this.aggregationFunction = aggregationFunction;
  }
}
