package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;

/**
 * Receives the results of an {@link AggregateQuery} run asynchronously, partition by partition.
 */
public interface IPartitionedAggregateResultAcceptor
		extends IPartitionedGenericResultAcceptor<IAggregateQueryResult> {

	/**
	 * Narrows the generic acceptor to aggregate query results.
	 */
	@Override
	void onResult(int queryIndex, IAggregateQueryResult result);
}
