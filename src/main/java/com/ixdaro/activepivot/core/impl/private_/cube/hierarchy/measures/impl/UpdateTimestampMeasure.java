/*
 * Builds the fixed "update.TIMESTAMP" aggregated measure over the object-typed "update" field. It
 * uses the function that the IGenericAggregationFunction plugin returns for "TIMESTAMP". In both
 * constructors the name, field, types and function are fixed, and only the display settings can
 * vary.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.NativeMeasureDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.AggregatedMeasure;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Specialized measure for the "update.TIMESTAMP" measure.
 *
 */
public class UpdateTimestampMeasure extends AggregatedMeasure {

  /** serialVersionUID */
  private static final long serialVersionUID = 60000L;

  /** Constructor for the "update.TIMESTAMP" measure. */
  public UpdateTimestampMeasure() {
    // The function is fetched from the Registry on each construction and cast, which throws
    // ClassCastException if the plugin returns a non-IAggregationFunction.
    super(
        "update",
        Types.TYPE_OBJECT,
        "update.TIMESTAMP",
        Types.TYPE_OBJECT,
        (IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("TIMESTAMP"));
  }

  /**
   * Alternative constructor.
   *
   * @param desc Properties of the measure
   */
  public UpdateTimestampMeasure(INativeMeasureDescription desc) {
    // Only folder, formatter, group and visibility are read from the description; everything else
    // stays fixed.
    super(
        "update",
        new int[] {Types.TYPE_OBJECT},
        "update.TIMESTAMP",
        Types.TYPE_OBJECT,
        (IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("TIMESTAMP"),
        desc.getFolder(),
        desc.getFormatter(),
        desc.getGroup(),
        desc.isVisible());
  }

  @Override
  public AggregatedMeasure clone() {
    // The clone is rebuilt through the description constructor, so it gets a freshly fetched
    // function and the same display settings.
    final INativeMeasureDescription nativeMeasureDescription = new NativeMeasureDescription();
    nativeMeasureDescription.setFolder(this.getFolder());
    nativeMeasureDescription.setFormatter(this.getDefaultFormatter());
    nativeMeasureDescription.setGroup(this.getGroup());
    nativeMeasureDescription.setVisible(this.isVisible());

    final AggregatedMeasure clone = new UpdateTimestampMeasure(nativeMeasureDescription);
    // Properties and level info are not constructor arguments, so they are copied onto the clone
    // afterwards.
    clone.setProperties(this.getProperties());
    clone.setLevelInfo(this.getLevelInfo());

    return clone;
  }
}
