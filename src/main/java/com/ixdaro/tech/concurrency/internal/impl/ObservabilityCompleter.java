package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.internal.observability.Observability;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.concurrent.CountedCompleter;

/**
 * Wrapper to perform the synchronization between observation spans (created out of the DAG) and
 * CountedCompleters.
 */
@SuppressWarnings("serial")
public final class ObservabilityCompleter extends CancellableCountedCompleter<Void> {

	// TODO Defer the span creation? So that we avoid create a span for every task

	/** The {@link Span} associated with the jobs processed by this {@link CountedCompleter}. */
	private final Span span;

	/**
	 * Class constructor.
	 *
	 * @param completer the root {@link CountedCompleter}
	 * @param span the associated {@link Span}
	 */
	private ObservabilityCompleter(final CountedCompleter<?> completer, final Span span) {
		// The parent becomes this completer's completer, so this completion propagates to it.
		super(completer);
		this.span = span;
	}

	/** Wraps a recursive computation in a span. */
	@SuppressWarnings("resource")
	public static <ResultT, E extends Exception> ResultT wrap(
			final Span span,
			final CountedCompleter<?> parent,
			final Observability.ThrowingFunction<CountedCompleter<?>, ResultT, E> operation)
			throws E {
		// Ends the span with an error status when the wrapped operation or the setup throws. The
		// exception is then rethrown unchanged.
		try {
			try (final Scope ignored = span.makeCurrent()) {
				// Registered as a child before the operation runs, so the parent cannot complete
				// while work is still attached to this span.
				final ObservabilityCompleter wrapperCompleter = new ObservabilityCompleter(parent, span);
				// Add the child before so that the parent will not complete before.
				CancellableCountedCompleterWithChildren.addChild(parent, wrapperCompleter);
				try {
					// The operation receives the wrapper as parent, so tasks it creates complete
					// into this span.
					return operation.unsafeApply(wrapperCompleter);
				} finally {
					// So that wrapperCompleter may die if it has no pending tasks.
					wrapperCompleter.compute(); // Might join the span...
				}
			}
		} catch (final Exception t) {
			span
					.setStatus(StatusCode.ERROR, t.getMessage())
					.recordException(t) // TODO Do we add this one?
					.end();
			throw t;
		}
	}

	/**
	 * This completer performs no work of its own. It only tracks the completion of the tasks
	 * attached to it.
	 */
	@Override
	protected void computeSafely() {
		// Do nothing
	}

	/**
	 * Ends the {@link Span} after the regular completion of a task.
	 *
	 * <p>Note: All tasks associated with this span child are necessarily completed when in this
	 * state.
	 */
	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// The span always ends here, even when the parent's completion hook throws.
		try {
			super.onRegularCompletion(caller);
		} catch (final Throwable t) {
			span.setStatus(StatusCode.ERROR, t.getMessage()).recordException(t);
			throw t;
		} finally {
			span.end();
		}
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		// The error status is recorded before delegating, and the span ends whatever the delegate
		// returns or throws.
		span.recordException(ex) // TODO Do we add this one?
				.setStatus(StatusCode.ERROR, ex.getMessage());
		try {
			return super.onExceptionalCompletion(ex, caller);
		} catch (final Throwable t) {
			span.recordException(t);
			throw t;
		} finally {
			span.end();
		}
	}

}
