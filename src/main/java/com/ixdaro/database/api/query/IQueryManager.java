package com.ixdaro.database.api.query;

/**
 * Builds the queries on a database and prepares them to be run by an {@link IQueryRunner}.
 */
public interface IQueryManager {

	/**
	 * @return a builder of list queries
	 */
	IListQueryBuilder listQuery();

	/**
	 * @return a builder of distinct queries
	 */
	IDistinctQueryBuilder distinctQuery();

	/**
	 * @return a builder of get-by-key queries
	 */
	IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery();

	/**
	 * Prepares a list query.
	 *
	 * @param query the query to prepare
	 * @return the prepared query
	 */
	IPreparedListQuery prepare(ListQuery query);

	/**
	 * Prepares a distinct query.
	 *
	 * @param query the query to prepare
	 * @return the prepared query
	 */
	IPreparedDistinctQuery prepare(DistinctQuery query);
}
