package com.ixdaro.activepivot.core.intf.internal.cube.provider.multi;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;

/**
 * Interface for a collector deciding the way to choose the aggregates while collecting.
 *
 */
public interface IPartialAggregateCollector extends IGlobalAggregateCollector {}
