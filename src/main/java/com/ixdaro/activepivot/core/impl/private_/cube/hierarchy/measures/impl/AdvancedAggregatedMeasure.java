package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.AMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Collections;
import java.util.List;

/**
 * MeasureMember with a user-defined aggregation. Hence it supports multiple fields.
 *
 */
public class AdvancedAggregatedMeasure extends AMeasureMember implements IAdvancedAggregatedMeasure {

  private static final long serialVersionUID = 60000L;

  /**
   * Measures of this class always use this single continuous query handler key; it cannot be set
   * through the constructors.
   */
  private static final List<String> CONTINUOUS_QUERY_HANDLER_KEYS =
      Collections.singletonList("STORED_PRIMITIVE");

  /** Fields on which the measure (user-defined) operates. */
  protected final String[] fieldNames;

  /** Aggregation function. */
  protected final IMultiSourceAggregationFunction aggregationFunction;

  /** Types of the fields. */
  protected int[] fieldTypes;

  /**
   * @param fieldNames Fields on which the measure (user-defined) operates
   * @param fieldTypes Type of the fields
   * @param measureName Name of the measure
   * @param dataType Type on which the measure operates
   * @param aggFun User-defined aggregation
   */
  public AdvancedAggregatedMeasure(
      String[] fieldNames,
      int[] fieldTypes,
      String measureName,
      int dataType,
      IMultiSourceAggregationFunction aggFun) {
    // Uses no folder, formatter or group and makes the measure visible.
    this(fieldNames, fieldTypes, measureName, dataType, aggFun, null, null, null, true);
  }

  /**
   * Constructor.
   *
   * @param fieldNames Fields on which the measure (user-defined) operates
   * @param fieldTypes Type of the fields
   * @param measureName Name of the measure
   * @param dataType Type on which the measure operates
   * @param aggFun Aggregation function
   * @param folder Folder in which the measure is displayed, can be {@code null}
   * @param formatter Default formatter of the measure, can be {@code null}
   * @param measureGroupName Name of the associated measure group, can be {@code null}
   * @param visible Whether the measure is visible
   */
  public AdvancedAggregatedMeasure(
      String[] fieldNames,
      int[] fieldTypes,
      String measureName,
      int dataType,
      IMultiSourceAggregationFunction aggFun,
      String folder,
      String formatter,
      String measureGroupName,
      boolean visible) {
    super(
        measureName,
        dataType,
        folder,
        formatter,
        measureGroupName,
        visible,
        CONTINUOUS_QUERY_HANDLER_KEYS);
    // Dictionary codes are indices, not values, so aggregating them is refused when the measure is
    // built.
    if (Types.isDictionarized(dataType)) {
      throw new IllegalStateException("Measures cannot aggregate dictionary codes: " + measureName);
    }
    // The arrays are stored by reference, so later changes by the caller show through this
    // measure.
    this.fieldNames = fieldNames;
    this.aggregationFunction = aggFun;
    this.fieldTypes = fieldTypes;
  }

  @Override
  public List<String> getFieldNames() {
    // List.of copies the array and throws NullPointerException if fieldNames or any name in it is
    // null.
    return List.of(this.fieldNames);
  }

  @Override
  public int[] getFieldTypes() {
    // The internal array is returned as is, so a caller that writes to it changes this measure.
    return this.fieldTypes;
  }

  @Override
  public String getAggregationOnField() {
    // Always null, because the measure reads several fields rather than one.
    return null;
  }

  @Override
  public IMultiSourceAggregationFunction getAggregationFunction() {
    return this.aggregationFunction;
  }
}
