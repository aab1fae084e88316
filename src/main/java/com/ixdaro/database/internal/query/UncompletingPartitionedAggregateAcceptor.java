package com.ixdaro.database.internal.query;

import lombok.RequiredArgsConstructor;

/**
 * An {@link IPartitionedAggregateResultAcceptor} that forwards everything it receives to an
 * underlying {@link IPartitionedAggregateResultAcceptor}, except that it will not forward the
 * completion state to the underlying acceptor.
 */
@RequiredArgsConstructor
public class UncompletingPartitionedAggregateAcceptor
		implements IPartitionedAggregateResultAcceptor {
	/** Underlying acceptor to which everything will be forwarded. */
	private final IPartitionedAggregateResultAcceptor underlying;

	@Override
	public void onResult(int batchId, IAggregateQueryResult result) {
		this.underlying.onResult(batchId, result);
	}

	@Override
	public boolean acceptBatchResults() {
		return this.underlying.acceptBatchResults();
	}

	/**
	 * Completion is swallowed on purpose so the underlying acceptor stays open for later results;
	 * whoever owns it must complete it.
	 */
	@Override
	public void complete() {
		// Dont propagate complete call to underlying acceptor
	}

	/**
	 * Failures are swallowed too; the underlying acceptor must be completed exceptionally
	 * elsewhere or it never learns of the error.
	 */
	@Override
	public void completeExceptionally(Throwable ex) {
		// Dont propagate complete call to underlying acceptor
	}
}
