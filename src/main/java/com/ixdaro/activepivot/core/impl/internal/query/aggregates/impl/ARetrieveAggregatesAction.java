package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Abstract fork-join task performing aggregates retrievals and computing a result from them.
 * 
 * @param <T> type of the computed result
 */
public abstract class ARetrieveAggregatesAction<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 60113L;

	/** {@link IInternalActivePivotAggreggatesRetriever} performing the retrievals */
	protected final IInternalActivePivotAggreggatesRetriever aggRetriever;

	/** Retrievals to perform with the associated {@link #aggRetriever} */
	protected final Collection<? extends IAggregatesRetrievalDescription> retrievals;

	/** Result of the whole aggregates retrieval. */
	protected T result;

	/**
	 * Creates an {@link ARetrieveAggregatesAction}.
	 *
	 */
	protected ARetrieveAggregatesAction(final CountedCompleter<?> completer, final IInternalActivePivotAggreggatesRetriever aggRetriever, final Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		super(completer);
		this.aggRetriever = aggRetriever;
		this.retrievals = retrievals;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// With null or empty retrievals nothing is prefetched or planned and the context is left
		// untouched.
		if (this.retrievals != null && !this.retrievals.isEmpty()) {
			IInternalActivePivotAggreggatesRetriever currentAggRetriever = this.aggRetriever;
			// The returned snapshot is what restoreContext puts back, so the two calls must stay
			// paired around the work.
			final IContextSnapshot previousContext = currentAggRetriever.ensureContext();
			try {
				currentAggRetriever.prefetch(currentAggRetriever.getMeasuresProvider(), this.retrievals);
				// This task is passed as the completer, so planned work completes as its children;
				// the result is set in onRegularCompletion, not here.
				currentAggRetriever.executeAllPlanned(this);
			} finally{
				// The previous context is always restored.
				currentAggRetriever.restoreContext(previousContext);
			}
		}
	}

	@Override
	public void describe(StringBuilder sb, int indent) {
		indent(sb, indent).append("Adding full query plan to the list of pending completers").append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
		this.aggRetriever.appendCurrentPlan(sb, indent, true);
		indent(sb, indent).append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
	}
	
	@Override
	public T getRawResult() {
		// Reading the result checks for interruption first, so a cancelled task throws instead of
		// returning a partial or null result.
		this.interruptor.checkInterruption();

		return this.result;
	}
	
	@Override
	protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		// The parent completion runs first, and the result is computed only after every child
		// retrieval has completed.
		this.result = computeResult(this.aggRetriever);
	}

	@Override
	protected boolean autoComplete() {
		// Returning true lets the task complete on its own once its pending children finish,
		// without an explicit call.
		return true;
	}

	@Override
	public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
		return completeExceptionallyIfNeeded(ex, caller);
	}

	/**
	 * Should compute the aggregated result based on the computed aggregates of {@code aggRetriever}.
	 * @param aggRetriever {@link IInternalActivePivotAggreggatesRetriever} describing the branch for which
	 *  the result is to be computed
	 * @return computed aggregated result
	 */
	protected abstract T computeResult(IInternalActivePivotAggreggatesRetriever aggRetriever);

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [retrievals=" + this.retrievals + "]";
	}
}
