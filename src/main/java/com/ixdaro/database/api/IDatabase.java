package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * A database: a set of tables, joined together, whose successive states are kept as
 * {@link IDatabaseVersion versions}, one head version per branch.
 */
public interface IDatabase {

	/**
	 * Returns the current schema of the database.
	 *
	 * @return the schema
	 */
	IDatabaseSchema getCurrentSchema();

	/**
	 * Returns the manager building and preparing queries on the database.
	 *
	 * @return the query manager
	 */
	IQueryManager getQueryManager();

	/**
	 * Returns the streamer that registers listeners to the changes of the database.
	 *
	 * @return the data streamer
	 */
	IDataStreamer getDataStreamer();

	/**
	 * Returns the latest version of each branch.
	 *
	 * @return the head versions, by branch name
	 */
	Map<String, IDatabaseVersion> getHeads();

	/**
	 * Returns the latest version of a branch.
	 *
	 * @param branchName the branch, {@code null} for the master branch
	 * @return the head version of the branch
	 */
	IDatabaseVersion getHead(@Nullable String branchName);

	/**
	 * Returns the version of the given epoch.
	 *
	 * @param epochId the id of the epoch
	 * @return the version at that epoch
	 * @throws UnknownEpochException if no version of that epoch exists (anymore)
	 */
	IDatabaseVersion getVersion(long epochId) throws UnknownEpochException;
}
