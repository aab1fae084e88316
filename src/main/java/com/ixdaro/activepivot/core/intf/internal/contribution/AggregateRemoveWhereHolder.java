package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;

import lombok.Value;

/** A removal of the aggregates matching a condition, from one partition of the source. */
@Value
public class AggregateRemoveWhereHolder {

	/** The partition of the source the removal comes from. */
	int partitionId;

	/** The condition on the levels of the cube matching the removed aggregates. */
	ICubeRestriction condition;

}
