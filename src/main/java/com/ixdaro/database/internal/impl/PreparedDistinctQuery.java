package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;
import com.ixdaro.database.internal.query.IRecompilableDistinctQuery;

/** A prepared distinct query. */
final class PreparedDistinctQuery extends APreparedQuery<DistinctQuery> implements IRecompilableDistinctQuery {

	/**
	 * @param query the query
	 * @param plan its plan
	 */
	PreparedDistinctQuery(final DistinctQuery query, final QueryPlan plan) {
		super(query, plan);
	}

	@Override
	QueryPlan compile(final QueryManager queryManager) {
		// Plans the same query again on the schema of the given manager; the query is kept.
		return queryManager.plan(this.query);
	}

	@Override
	public DistinctQuery getUnderlyingQuery() {
		return this.query;
	}

	@Override
	public String describe() {
		return this.query.describe();
	}

	@Override
	public IInternalPreparedDistinctQuery getSchemaSpecificCompiledQuery() {
		// The copy shares this query and its current plan, without planning again.
		return new PreparedDistinctQuery(this.query, this.plan);
	}
}
