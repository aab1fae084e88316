package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.IRecompilableQuery;
import com.ixdaro.database.internal.query.IRecompilerQueryManager;

import java.util.List;

/**
 * A query prepared by the {@link QueryManager}: the query and its {@link QueryPlan plan} for a
 * schema of the database, compiled again when the query runs on a version of another schema.
 *
 * @param <Q> the type of the query
 */
abstract class APreparedQuery<Q> implements IRecompilableQuery {

	/** The query. */
	final Q query;

	/** The plan of the query for the schema it was last compiled for. */
	volatile QueryPlan plan;

	/**
	 * @param query the query
	 * @param plan its plan
	 */
	APreparedQuery(final Q query, final QueryPlan plan) {
		this.query = query;
		this.plan = plan;
	}

	@Override
	public List<String> getParameterNames() {
		return this.plan.condition.parameterNames;
	}

	@Override
	public IQueryResultFormat getQueryResultFormat() {
		return this.plan.format;
	}

	@Override
	public int getSchemaVersionOfCompilation() {
		return this.plan.schemaVersion;
	}

	@Override
	public void recompile(final IRecompilerQueryManager queryManager) {
		this.plan = compile((QueryManager) queryManager);
	}

	/**
	 * Compiles the query for the schema of a query manager.
	 *
	 * @param queryManager the query manager
	 * @return the plan
	 */
	abstract QueryPlan compile(QueryManager queryManager);

	/**
	 * Gives the plan of the query for the schema of the version it runs on. A query compiled for an
	 * older schema is compiled again, and keeps the new plan; a query run on a version older than
	 * its schema gets a plan for that run only.
	 *
	 * @param queryManager the manager of the schema of the version the query runs on
	 * @return the plan of the query for that schema
	 */
	QueryPlan planFor(final QueryManager queryManager) {
		// The volatile plan is read once, so the check and the returned plan are the same object
		// even if another thread recompiles meanwhile.
		final QueryPlan current = this.plan;
		if (current.schemaVersion == queryManager.getSchemaVersion()) {
			return current;
		} else if (current.schemaVersion < queryManager.getSchemaVersion()) {
			synchronized (this) {
				// Check again under the lock, since another thread may have recompiled while this
				// one waited. This way each newer schema is compiled once and stored.
				if (this.plan.schemaVersion < queryManager.getSchemaVersion()) {
					recompile(queryManager);
				}
			}
			final QueryPlan latest = this.plan;
			// Another thread may have stored a plan for a schema newer than this manager's. This
			// run then compiles a plan of its own and leaves the stored one in place.
			return latest.schemaVersion == queryManager.getSchemaVersion() ? latest : compile(queryManager);
		} else {
			// A run on an older version never replaces the stored plan with an older one.
			return compile(queryManager);
		}
	}

	@Override
	public String toString() {
		return describe();
	}
}
