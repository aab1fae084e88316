package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.AMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IBasicAggregatedMeasure;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.List;

/**
 * Base abstract class for measures aggregated with an {@link IAggregationFunction}.
 *
 */
public abstract class AAggregatedMeasure extends AMeasureMember implements IBasicAggregatedMeasure {

  /** Aggregation function. */
  protected final IAggregationFunction aggregationFunction;

  /**
   * Constructor.
   *
   * @param measureName Name of the measure
   * @param dataType Type on which the measure operates
   * @param function Aggregation function
   * @param folder Folder in which to display the measure, can be {@code null}
   * @param formatter Default formatter of the measure, can be {@code null}
   * @param measureGroupName Name of the associated measure group, can be {@code null}
   * @param visible Whether the measure is visible
   * @param continuousQueryHandlerKeys Keys of the plugins that can process this measure during a
   *     continuous query, in order of priority
   */
  public AAggregatedMeasure(
      String measureName,
      int dataType,
      IAggregationFunction function,
      String folder,
      String formatter,
      String measureGroupName,
      boolean visible,
      List<String> continuousQueryHandlerKeys) {
    super(
        measureName,
        dataType,
        folder,
        formatter,
        measureGroupName,
        visible,
        continuousQueryHandlerKeys);
    // Dictionary codes are only indices into a dictionary, so aggregating them would produce
    // meaningless values; the check runs after super because a constructor must call super first,
    // and it fails construction outright.
    if (Types.isDictionarized(dataType)) {
      throw new IllegalStateException("Measures cannot aggregate dictionary codes: " + measureName);
    }
    // The function is not checked for null here, so a null reaches callers of
    // getAggregationFunction unchanged.
    this.aggregationFunction = function;
  }

  @Override
  public IAggregationFunction getAggregationFunction() {
    return this.aggregationFunction;
  }
}
