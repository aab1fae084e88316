package com.ixdaro.database.internal.query;

/**
 * Recompilable equivalent of {@link IPreparedAggregateQuery}.
 */
public interface IRecompilableAggregateQuery extends IPreparedAggregateQuery, IRecompilableQuery {

	/** {@inheritDoc} */
	@Override
	IPreparedAggregateQuery getSchemaSpecificCompiledQuery();
}
