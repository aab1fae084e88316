package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;

/** Aggregate element resolved from an arbitrary query ({@link AggregateQuery} or legacy DTP). */
public interface IResolvedAggregatedElement {

	/** Returns the atoti-internal description of the aggregated element. */
	IAggregatedElement getAggregatedElement();
}
