package com.ixdaro.tech.aggregation.internal.tracker.impl;

import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.RetrievalResultSizeException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link IRetrievalResultTracker Class} tracking the current retrieval count. It ensures that neither the retrieval's result counts nor the sum
 * of all the retrievals' result counts of the query execution exceed a limit.
 *
 */
public class RetrievalResultTracker implements IRetrievalResultTracker {

	/**
	 * The maximum retrieval result count.
	 */
	private final long intermediateLimit;

	/**
	 * The maximum sum of retrieval result counts.
	 */
	private final long transientLimit;

	/**
	 * The sum of all the retrievals result counts tracked by this query result tracker instance.
	 *
	 * <em>* No race condition *</em>:
	 * This is a plain field as only one thread is expected to update it.
	 */
	private long intermediateCount;

	/**
	 * The sum of all the retrievals result counts tracked by this query result tracker instance and all the spawned ones from it.
	 */
	private final AtomicLong transientCount;


	/**
	 * Constructor.
	 *
	 * @param maxIntermediateLimit    The maximum value of the retrieval result and all intermediate computations
	 * @param maxTransientLimit       The maximum value of the sum of retrieval results and all intermediate computations
	 * @param currentIntermediateCount The current count of the {@link IRetrievalResultTracker}
	 * @param globalTransientCount     The current count of the {@link IRetrievalResultTracker} and all those spawned
	 *                                from it
	 */
	public RetrievalResultTracker(
			final long maxIntermediateLimit,
			final long maxTransientLimit,
			final long currentIntermediateCount,
			final AtomicLong globalTransientCount) {
		this.intermediateLimit = maxIntermediateLimit;
		this.transientLimit = maxTransientLimit;
		this.intermediateCount = currentIntermediateCount;
		this.transientCount = globalTransientCount;
	}

	/**
	 * @return A tracker that does not perform any checks thus letting the retrieval compute as many values as it can
	 */
	public static IRetrievalResultTracker withoutLimits() {
		return UnLimitedRetrievalResultTracker.getInstance();
	}


	@Override
	public void contribute(final long contribution) throws RetrievalResultSizeException {
		this.intermediateCount += contribution;
		// The shared count is updated before the check, so the contribution stays counted even
		// when an exception is thrown.
		final long newTransientCount = this.transientCount.addAndGet(contribution);
		checkContributionSize(contribution, this.intermediateCount, newTransientCount);
	}

	@Override
	public void contributeWithTotal(final long currentTotalCount) throws RetrievalResultSizeException {
		// Only the difference from the last total is added to the shared count. For an
		// intermediate count of 30 and a new total of 50, it adds 20.
		final long newTransientCount = this.transientCount.addAndGet(currentTotalCount - this.intermediateCount);
		// The whole total is passed as the contribution, so the "before" value in an exception is
		// 0 for the intermediate case.
		checkContributionSize(currentTotalCount, currentTotalCount, newTransientCount);
		// This is set only after the check passes. After a throw the intermediate count keeps its
		// old value, while the shared count already holds the difference.
		this.intermediateCount = currentTotalCount;
	}

	/**
	 * Checks if an exception should be thrown or not.
	 *
	 * @param contribution           The count contribution to check
	 * @param newIntermediateCount The new intermediate count to check
	 * @param newTransientCount    The new transient count to check
	 * @throws RetrievalResultSizeException When either the result count or transient count exceeds the limit
	 * @throws CancellationException        When the transient count has exceeded threshold even without the contribution under check.
	 */
	protected void checkContributionSize(final long contribution, final long newIntermediateCount, final long newTransientCount) throws RetrievalResultSizeException, CancellationException {
		if (newIntermediateCount > this.intermediateLimit) {
			throw new RetrievalResultSizeException(newIntermediateCount - contribution, contribution, this.intermediateLimit);
		}
		if (newTransientCount > this.transientLimit) {
			// Only the contribution that first crosses the transient limit gets the size
			// exception. Once the shared count is already over the limit, later contributors are
			// cancelled instead. With a limit of 100, going from 95 to 105 throws the size
			// exception; a further move from 105 to 110 cancels.
			if (newTransientCount - contribution <= this.transientLimit) {
				throw new RetrievalResultSizeException(newTransientCount - contribution, contribution, this.transientLimit);
			} else {
				throw new CancellationException("A retrieval exceeded the limit. Cancelling this retrieval...");
			}
		}
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// The same AtomicLong is passed on, so spawned trackers add to one shared transient total
		// while each keeps its own intermediate count.
		return new RetrievalResultTracker(
				this.intermediateLimit,
				this.transientLimit,
				0,
				this.transientCount);
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		return new RetrievalResultTracker(
				this.intermediateLimit,
				this.transientLimit,
				this.intermediateCount,
				this.transientCount);
	}

}
