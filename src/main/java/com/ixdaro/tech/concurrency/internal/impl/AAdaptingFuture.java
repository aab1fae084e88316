package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link Future} whose result is the result of another future, adapted once it is available.
 *
 * @param <U> the type of the result of the underlying future
 * @param <T> the type of the adapted result
 */
public abstract class AAdaptingFuture<U, T> implements Future<T> {

	/** The future whose result is adapted. */
	protected final Future<U> underlying;

	/**
	 * Constructor.
	 *
	 * @param underlying the future whose result is adapted
	 */
	protected AAdaptingFuture(final Future<U> underlying) {
		this.underlying = underlying;
	}

	/**
	 * Adapts the result of the underlying future.
	 *
	 * @param result the result of the underlying future
	 * @return the adapted result
	 * @throws ExecutionException if the result cannot be adapted
	 */
	protected abstract T adapt(U result) throws ExecutionException;

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// Cancellation and the cancelled and done states are those of the underlying future; adapt
		// plays no part, so isDone may be true before any adaptation has run.
		return this.underlying.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return this.underlying.isCancelled();
	}

	@Override
	public boolean isDone() {
		return this.underlying.isDone();
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		// adapt runs on the calling thread at every get, so repeated gets adapt again. A failure
		// of the underlying future propagates without reaching adapt.
		return adapt(this.underlying.get());
	}

	@Override
	public T get(final long timeout, final TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		// A TimeoutException comes only from the underlying future; time spent in adapt is not
		// bounded by the timeout.
		return adapt(this.underlying.get(timeout, unit));
	}
}
