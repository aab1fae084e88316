package com.ixdaro.tech.concurrency.api;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Interface that exposes certain attributes of FutureTask
 */
public interface ICompletionSync {

	/**
	 * Returns {@code true} if this task completed.
	 *
	 * Completion may be due to normal termination, an exception, or
	 * cancellation -- in all of these cases, this method will return
	 * {@code true}.
	 *
	 * @return {@code true} if this task completed
	 */
	boolean isDone();

	/**
	 * Waits if necessary for the task to complete (or fail).
	 */
	void awaitCompletion();

	/**
	 * Waits if necessary for at most the given time for the computation to
	 * complete.
	 * 
	 * @throws TimeoutException
	 *             if the task failed to complete within the allotted time.
	 */
	void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;

	/**
	 * Same as {@link #awaitCompletion(long, TimeUnit)} with a {@link Duration}
	 * timeout.
	 * 
	 * @throws TimeoutException
	 *             if the task failed to complete within the allotted time.
	 */
	default void awaitCompletion(Duration timeout) throws TimeoutException {
		// The timeout is truncated to whole milliseconds, so a Duration below one millisecond
		// becomes a zero timeout; Duration.toMillis throws ArithmeticException when the value
		// overflows a long.
		awaitCompletion(timeout.toMillis(), TimeUnit.MILLISECONDS);
	}

}
