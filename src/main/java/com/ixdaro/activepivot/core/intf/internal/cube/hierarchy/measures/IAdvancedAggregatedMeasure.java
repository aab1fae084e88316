package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.List;

/**
 * Aggregated measure built from several underlying fields and combined by one multi-source
 * aggregation function, unlike the single-field basic variant.
 */
public interface IAdvancedAggregatedMeasure extends IAggregatedMeasure, IMultiFieldAggregatedElement {

  /**
   * Redeclared to pin the ordered field list; the order matches the fieldNames and fieldTypes
   * arrays given to create.
   */
  @Override
  List<String> getFieldNames();

  /**
   * Method to create an {@link IAdvancedAggregatedMeasure} from a registry.
   *
   * @param fieldNames the names of the underlying fields.
   * @param fieldTypes the types of each underlying field.
   * @param name the measure name.
   * @param dataType the data type.
   * @param function the {@link IMultiSourceAggregationFunction} to use.
   * @param folder the measure folder.
   * @param formatter the measure formatter.
   * @param measureGroup the measure group.
   * @param visible the measure visibility.
   * @return the created {@link IAdvancedAggregatedMeasure}.
   */
  static IAdvancedAggregatedMeasure create(
      String[] fieldNames,
      int[] fieldTypes,
      String name,
      int dataType,
      IMultiSourceAggregationFunction function,
      String folder,
      String formatter,
      String measureGroup,
      boolean visible) {
    // The registry picks the implementation and gets the arguments positionally, so their order
    // here must match its constructor.
    return Registry.create(
        IAdvancedAggregatedMeasure.class,
        fieldNames,
        fieldTypes,
        name,
        dataType,
        function,
        folder,
        formatter,
        measureGroup,
        visible);
  }
}
