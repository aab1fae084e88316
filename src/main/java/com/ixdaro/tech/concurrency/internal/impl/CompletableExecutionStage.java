package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.function.Function;

/**
 * Completer exposing its completion, computed from its children, as a {@link CompletionStage}
 *
 * @param <T> type of the raw result
 */
public class CompletableExecutionStage<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 60106L;

	protected final CompletableFuture<T> future = new CompletableFuture<>();

	protected final Function<List<? extends CountedCompleter<?>>, T> completionFunction;

	/**
	 * Create a completable stage
	 *
	 * @param completionFunction completion function that allow to get the result from the children.
	 */
	public CompletableExecutionStage(final Function<List<? extends CountedCompleter<?>>, T> completionFunction) {
		// No parent: this stage is the root of its completion tree and exposes the result only
		// through the future.
		super((CountedCompleter<?>) null);
		this.completionFunction = completionFunction;
	}

	public CompletionStage<T> toCompletableStage() {
		return this.future;
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		final boolean result = super.onExceptionalCompletion(ex, caller);
		// Completes the future after the parent handling, so the parent state is updated before
		// any dependent stage runs.
		this.future.completeExceptionally(ex);
		return result;
	}

	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// Applies the function to the children only after the parent completion has run, and only
		// on regular completion.
		this.future.complete(this.completionFunction.apply(this.getChildren()));
	}

	/**
	 * Execution stage that ignores its children and just complete.
	 *
	 * @return completable execution stage
	 */
	public static CompletableExecutionStage<Void> justComplete() {
		return new CompletableExecutionStage<>(list -> null);
	}

	/**
	 * Execution stage that get the single raw result of its single child
	 *
	 * @return completable execution stage
	 */
	public static <T> CompletableExecutionStage<T> singleChildIdentity() {
		return new CompletableExecutionStage<>(children -> {
			if (children.size() == 1) {
				@SuppressWarnings("unchecked")
				final T result = (T) children.getFirst().getRawResult();
				return result;
			} else {
				throw new IllegalStateException("The task should have a single child, but found " + children.size());
			}
		});
	}

	@Override
	protected void computeSafely() throws Throwable {
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + " is not meant to be computed");
	}

	@Override
	protected void afterCompute(final Throwable t) {
		throw new UnsupportedOperationException(this.getClass().getSimpleName() + " is not meant to be computed");
	}

}
