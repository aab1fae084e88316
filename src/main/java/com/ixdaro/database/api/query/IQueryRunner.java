package com.ixdaro.database.api.query;

/**
 * Runs queries on a version of a database.
 */
public interface IQueryRunner {

	/**
	 * Starts the run of a list query.
	 *
	 * @param query the query to run
	 * @return the runner of the query
	 */
	IListQueryBuilder.IListQueryRunner listQuery(ListQuery query);

	/**
	 * Starts the run of a prepared list query.
	 *
	 * @param query the query to run
	 * @return the step that takes the values of the parameters of the query
	 */
	IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(IPreparedListQuery query);

	/**
	 * Starts the run of a distinct query, without parameters.
	 *
	 * @param query the query to run
	 * @return the runner of the query
	 */
	IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query);

	/**
	 * Starts the run of a prepared distinct query.
	 *
	 * @param query the query to run
	 * @return the step that takes the values of the parameters of the query
	 */
	IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
			IPreparedDistinctQuery query);

	/**
	 * Starts the run of a prepared get-by-key query.
	 *
	 * @param query the query to run
	 * @return the step that takes the key to look up
	 */
	IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query);

	/**
	 * @return the runner of the queries on the statistics of the tables
	 */
	IStatisticsQueryRunner statistics();
}
