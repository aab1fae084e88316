package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilableGetByKeyQuery;
import com.ixdaro.database.internal.query.IRecompilerQueryManager;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;

/**
 * A prepared get-by-key query. Its plan reads the selected fields; the plan of its key reads the
 * key fields of the table, in key order.
 */
final class PreparedGetByKeyQuery extends APreparedQuery<GetByKeyQuery> implements IRecompilableGetByKeyQuery {

	/** The plan reading the key fields. */
	volatile QueryPlan keyPlan;

	/**
	 * @param query the query
	 * @param plan its plan
	 * @param keyPlan the plan of its key fields
	 */
	PreparedGetByKeyQuery(final GetByKeyQuery query, final QueryPlan plan, final QueryPlan keyPlan) {
		super(query, plan);
		this.keyPlan = keyPlan;
	}

	@Override
	QueryPlan compile(final QueryManager queryManager) {
		return queryManager.plan(this.query);
	}

	@Override
	public void recompile(final IRecompilerQueryManager queryManager) {
		// The key plan is rebuilt with the same manager as the main plan, and set before
		// super.recompile replaces the main plan.
		this.keyPlan = ((QueryManager) queryManager).planKey(this.query.getBaseTable());
		super.recompile(queryManager);
	}

	/**
	 * @param queryManager the manager of the schema of the version the query runs on
	 * @return the plan of the key fields for that schema
	 */
	QueryPlan keyPlanFor(final QueryManager queryManager) {
		// The volatile field is read once, so the version compared and the plan returned are the
		// same object even if recompile replaces it meanwhile.
		final QueryPlan current = this.keyPlan;
		// A key plan from another schema version is never returned; one is built for that manager,
		// and not stored.
		return current.schemaVersion == queryManager.getSchemaVersion()
				? current
				: queryManager.planKey(this.query.getBaseTable());
	}

	@Override
	public GetByKeyQuery getUnderlyingQuery() {
		return this.query;
	}

	@Override
	public IDictionaryProvider getKeyFieldsDictionaries() {
		// Entries follow the key order of the table; a key field without a dictionary leaves a
		// null entry.
		final ResolvedField[] keys = this.keyPlan.fields;
		final IDictionary<?>[] dictionaries = new IDictionary<?>[keys.length];
		for (int i = 0; i < keys.length; i++) {
			dictionaries[i] = keys[i].dictionary;
		}
		return new DictionaryProviderFromArray(dictionaries);
	}

	@Override
	public String describe() {
		return this.query.describe();
	}

	@Override
	public IInternalPreparedGetByKeyQuery getSchemaSpecificCompiledQuery() {
		// The copy shares both plans as they are now.
		return new PreparedGetByKeyQuery(this.query, this.plan, this.keyPlan);
	}
}
