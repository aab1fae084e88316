package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.query.ListQuery;

/**
 * Internal {@link IQueryRunner}.
 */
public interface IInternalQueryRunner extends IQueryRunner {

	/**
	 * Highest partition id that the prepared aggregate query can touch.
	 */
	int getMaxPartitionId(IPreparedAggregateQuery query);

	/**
	 * Start a list query run.
	 *
	 * @param query The query to run.
	 * @return A {@link IListQueryBuilder.IListQueryRunner} for the query.
	 */
	IListQueryBuilder.IListQueryRunner listQuery(InternalListQuery query);

	/** {@inheritDoc} */
	@Override
	default IListQueryBuilder.IListQueryRunner listQuery(ListQuery query) {
		// Public list queries are converted first, so running them behaves like running internal
		// ones.
		return listQuery(InternalListQuery.fromPublicListQuery(query));
	}

	/**
	 * Start an aggregate query run.
	 *
	 * @param query The query to run.
	 * @return A runner for the query.
	 */
	IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query);

	/**
	 * Prepared queries still need their parameter values before a runner is returned.
	 */
	IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
			IPreparedAggregateQuery preparedAggregateQuery);

	/**
	 * Casts from the specified <code>PublicQuery</code> query to <code>InternalQuery</code> asserting
	 * that the required cast is safe.
	 *
	 * <p>It is expected that the <code>InternalQuery</code> class extends the <code>PublicQuery</code>
	 * class.
	 *
	 * <p>See the documentation of queries (for example
	 * {@link AggregateQuery} and {@link ListQuery}).
	 *
	 * @param <PublicQueryT> the type of query in the public API
	 * @param <InternalQueryT> the type of query for which we know that a cast is safe
	 * @param query a query
	 * @param internalQueryClass the class of <code>InternalQuery</code>
	 * @return the same query, cast to <code>InternalQueryT</code>.
	 */
	static <PublicQueryT, InternalQueryT extends PublicQueryT> InternalQueryT cast(
			PublicQueryT query, Class<InternalQueryT> internalQueryClass) {
		// A query built by another implementation is rejected with a message naming both types
		// instead of a ClassCastException.
		if (internalQueryClass.isInstance(query)) {
			return internalQueryClass.cast(query);
		} else {
			throw new IllegalArgumentException(
					"This API internally produces queries of type "
							+ internalQueryClass.getName()
							+ " and expects such classes, but an instance of "
							+ query.getClass()
							+ " was given.");
		}
	}
}
