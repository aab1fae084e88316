package com.ixdaro.database.api.query;

/**
 * Receives the result of a query run asynchronously.
 *
 * @param <T> the type of the result
 */
public interface IAsyncResultAcceptor<T> {

	/**
	 * Called once with the result of the query.
	 *
	 * @param result the result
	 */
	void onResult(T result);

	/**
	 * Called instead of {@link #onResult(Object)} when the query fails.
	 *
	 * @param ex the cause of the failure
	 */
	void completeExceptionally(Throwable ex);
}
