package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

/**
 * Transient container of cached aggregates.
 *
 */
public interface ITransientCachedAggregates extends ICachedAggregates {

}
