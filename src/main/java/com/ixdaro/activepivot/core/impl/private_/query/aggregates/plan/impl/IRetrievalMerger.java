package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;

/**
 * A retrieval that may expose at runtime whether another retrieval of the execution plan
 * may be merged with it.
 */
public interface IRetrievalMerger extends IAggregatesRetrieval {

	/**
	 * Checks if this retrieval shall be merged with another retrieval.
	 *
	 * @param retrieval a retrieval to check
	 * @return true if both retrieval shall be merged
	 */
	boolean shouldBeMerged(IAggregatesRetrieval retrieval);

	/** Sets the result to be shared between this retrieval and a previously merged one */
	void setSharedResultBetweenPlans();
}
