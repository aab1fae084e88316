package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.ListQuery;

/**
 * Internal {@link IQueryManager}.
 */
public interface IInternalQueryManager extends IQueryManager {

	/** {@inheritDoc} */
	@Override
	IInternalListQueryBuilder listQuery();

	/**
	 * @return A builder of aggregate queries.
	 */
	IAggregateQueryBuilder aggregateQuery();

	/**
	 * Prepare a {@link GetByKeyQuery} into an {@link IInternalPreparedGetByKeyQuery}.
	 *
	 * @param query The query to prepare.
	 * @return The corresponding prepared query.
	 */
	IInternalPreparedGetByKeyQuery prepare(GetByKeyQuery query);

	/** {@inheritDoc} */
	@Override
	default IInternalPreparedListQuery prepare(ListQuery query) {
		// A public list query is first converted into an internal one, so both overloads share one
		// preparation path.
		return prepare(InternalListQuery.fromPublicListQuery(query));
	}

	/**
	 * Prepare an {@link InternalListQuery} into an {@link IInternalPreparedListQuery}.
	 *
	 * @param query The query to prepare.
	 * @return The corresponding prepared query.
	 */
	IInternalPreparedListQuery prepare(InternalListQuery query);

	/** {@inheritDoc} */
	@Override
	IInternalPreparedDistinctQuery prepare(DistinctQuery query);

	/**
	 * Prepare an {@link AggregateQuery} into an {@link IPreparedAggregateQuery}.
	 *
	 * @param query The query to prepare.
	 * @return The corresponding prepared query.
	 */
	IPreparedAggregateQuery prepare(AggregateQuery query);

	/**
	 * Return true if the table passed in parameter supports custom query partitioning.
	 */
	boolean supportCustomQueryPartitioning(String tableName);
}
