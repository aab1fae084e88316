package com.ixdaro.database.api.query;

/**
 * Receives the results of a query run asynchronously over the partitions of a table: one result per
 * partition, or several (batches) per partition when it {@link #acceptBatchResults() accepts them},
 * then a single call to {@link #complete()} or {@link #completeExceptionally(Throwable)}.
 *
 * @param <T> the type of a result
 */
public interface IPartitionedGenericResultAcceptor<T> {

	/**
	 * Called with a result of a partition. Calls for different partitions may be concurrent.
	 *
	 * @param queryIndex the id of the partition the result comes from
	 * @param result the result
	 */
	void onResult(int queryIndex, T result);

	/**
	 * Tells whether the results of one partition may come in several batches, each given to
	 * {@link #onResult(int, Object)}.
	 *
	 * @return {@code true} if several results per partition are accepted; {@code false} by default,
	 *     so that each partition gives a single result
	 */
	default boolean acceptBatchResults() {
		// With false, each partition gives exactly one result; an acceptor that can take batches
		// overrides this to return true.
		return false;
	}

	/** Called once all the results have been given. */
	void complete();

	/**
	 * Called when the query fails; no other result follows.
	 *
	 * @param ex the cause of the failure
	 */
	void completeExceptionally(Throwable ex);
}
