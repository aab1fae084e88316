package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Internal {@link IPreparedListQuery} exposing the {@link InternalListQuery}
 * that produced it.
 */
public interface IInternalPreparedListQuery extends IPreparedListQuery {

	/**
	 * @return The underlying query.
	 */
	InternalListQuery getUnderlyingQuery();

	/**
	 * Partitioning this prepared query will run with.
	 */
	IPartitioning getPartitioning();

	/**
	 * Selector assigning NUMA nodes when this query runs.
	 */
	INumaNodeSelector getNumaNodeSelector();

}
