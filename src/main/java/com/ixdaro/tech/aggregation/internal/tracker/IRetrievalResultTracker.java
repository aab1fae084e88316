package com.ixdaro.tech.aggregation.internal.tracker;

/**
 * Stateful class tracking the retrieval results.
 * When the result size limit of count sum is exceeded, then it can throw a
 * {@link RetrievalResultSizeException}.
 *
 */
public interface IRetrievalResultTracker {

	/**
	 * Tracks a new contribution in order to check if the query result limit has been exceeded.
	 *
	 * @param contribution The size of the new contribution
	 * @throws RetrievalResultSizeException In case either an intermediate or the total result size has exceeded the configured limit
	 */
	void contribute(long contribution) throws RetrievalResultSizeException;

	/**
	 * Tracks a total contribution value and updates the intermediate count accordingly.
	 * Designed for scenarios where even if the final count may be smaller, the underlying work is still performed to contribute.
	 *
	 * @param currentTotalCount The current total count to contribute
	 * @throws RetrievalResultSizeException In case either an intermediate or the total result size has exceeded the configured limit
	 */
	void contributeWithTotal(long currentTotalCount) throws RetrievalResultSizeException;

	/**
	 * Spawns a new instance with the same limits but with a count of 0 (e.g., when working with a new aggregate
	 * store that is not a copy of another one)
	 *
	 * @return The new spawned tracker
	 */
	IRetrievalResultTracker spawn();

	/**
	 * Spawns a new instance with the same limits and the same point count (e.g., when working with a
	 * new aggregate store that is the copy of another one)
	 *
	 * @return The new spawned tracker
	 */
	IRetrievalResultTracker spawnWithCurrentCount();

}
