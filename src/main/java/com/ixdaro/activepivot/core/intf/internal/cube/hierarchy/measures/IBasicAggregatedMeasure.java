/*
 * Combines the aggregated-measure and single-field aggregated-element contracts without adding any
 * members of its own.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.tech.aggregation.internal.element.ISingleFieldAggregatedElement;

public interface IBasicAggregatedMeasure extends IAggregatedMeasure, ISingleFieldAggregatedElement {
}
