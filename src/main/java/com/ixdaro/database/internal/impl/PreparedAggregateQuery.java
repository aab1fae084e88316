package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilableAggregateQuery;

/** A prepared aggregate query. */
final class PreparedAggregateQuery extends APreparedQuery<AggregateQuery> implements IRecompilableAggregateQuery {

	/**
	 * @param query the query
	 * @param plan its plan
	 */
	PreparedAggregateQuery(final AggregateQuery query, final QueryPlan plan) {
		// The plan passed in is kept as built for the schema of the manager that prepared this
		// query.
		super(query, plan);
	}

	@Override
	QueryPlan compile(final QueryManager queryManager) {
		// Plans the same query again on the schema of the given manager; the query itself never
		// changes.
		return queryManager.plan(this.query);
	}

	@Override
	public AggregateQuery getUnderlyingQuery() {
		return this.query;
	}

	@Override
	public String describe() {
		return this.query.toString();
	}

	@Override
	public IPreparedAggregateQuery getSchemaSpecificCompiledQuery() {
		// The copy shares this query and its current plan, without planning again.
		return new PreparedAggregateQuery(this.query, this.plan);
	}
}
