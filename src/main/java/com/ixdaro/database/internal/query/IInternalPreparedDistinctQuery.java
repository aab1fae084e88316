package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;

/**
 * Internal {@link IPreparedDistinctQuery} exposing the {@link DistinctQuery}
 * that produced it.
 */
public interface IInternalPreparedDistinctQuery extends IPreparedDistinctQuery {

	/**
	 * @return The underlying query.
	 */
	DistinctQuery getUnderlyingQuery();

}
