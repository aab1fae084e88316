package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;

/**
 * Internal {@link IPreparedQuery} exposing the {@link AggregateQuery} that
 * produced it
 */
public interface IPreparedAggregateQuery extends IPreparedQuery {

	/**
	 * For internal use only.
	 *
	 * @return The underlying query
	 */
	AggregateQuery getUnderlyingQuery();

}
