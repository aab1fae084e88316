package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IRecompilableListQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/** A prepared list query. */
final class PreparedListQuery extends APreparedQuery<InternalListQuery> implements IRecompilableListQuery {

	/**
	 * @param query the query
	 * @param plan its plan
	 */
	PreparedListQuery(final InternalListQuery query, final QueryPlan plan) {
		super(query, plan);
	}

	@Override
	QueryPlan compile(final QueryManager queryManager) {
		// Plans the same query again on the schema of the given manager; the query is kept.
		return queryManager.plan(this.query);
	}

	@Override
	public InternalListQuery getUnderlyingQuery() {
		return this.query;
	}

	@Override
	public IPartitioning getPartitioning() {
		// The partitioning and the NUMA node selector come from the query, not from the plan, so
		// planning again does not change them.
		return this.query.getPartitioning();
	}

	@Override
	public INumaNodeSelector getNumaNodeSelector() {
		return this.query.getNumaNodeSelector();
	}

	@Override
	public String describe() {
		return this.query.describe();
	}

	@Override
	public IInternalPreparedListQuery getSchemaSpecificCompiledQuery() {
		// The copy shares this query and its current plan, without planning again.
		return new PreparedListQuery(this.query, this.plan);
	}
}
