package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IListQueryBuilder;

/**
 * {@link IListQueryBuilder} where all the queries and sub-queries built are internal queries.
 */
public interface IInternalListQueryBuilder extends IListQueryBuilder {

	/** {@inheritDoc} */
	@Override
	IListQueryBuilder.IBuilderForCondition<IInternalListQueryCompiler> forTable(String tableName);

	/**
	 * Compiler of internal list queries.
	 */
	interface IInternalListQueryCompiler
			extends IListQueryBuilder.IListQueryCompiler,
			InternalListQueryBuilders.IBuilderSettingPartitioning<IInternalListQueryCompiler> {

		/** {@inheritDoc} */
		@Override
		IInternalPreparedListQuery compile();

	}

}
