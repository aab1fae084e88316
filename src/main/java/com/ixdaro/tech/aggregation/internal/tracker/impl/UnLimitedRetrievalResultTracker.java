package com.ixdaro.tech.aggregation.internal.tracker.impl;

import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.RetrievalResultSizeException;

/**
 * {@link IRetrievalResultTracker} that does nothing. (nothing is tracked)
 *
 */
public class UnLimitedRetrievalResultTracker implements IRetrievalResultTracker {

	/**
	 * The single instance is stateless, so one instance can be shared by every caller and thread.
	 */
	private static final UnLimitedRetrievalResultTracker INSTANCE = new UnLimitedRetrievalResultTracker();

	private UnLimitedRetrievalResultTracker() {
		//private constructor to avoid external instances
	}

	/**
	 * @return the global instance of the tracker
	 */
	public static UnLimitedRetrievalResultTracker getInstance() {
		return INSTANCE;
	}


	@Override
	public void contribute(final long contribution) throws RetrievalResultSizeException {
		//nothing to do
	}

	@Override
	public void contributeWithTotal(final long currentTotalCount) throws RetrievalResultSizeException {
		//nothing to do
	}

	@Override
	public IRetrievalResultTracker spawn() {
		// The same instance is returned, since spawned trackers have no limits or counts to carry
		// over.
		return INSTANCE;
	}

	@Override
	public IRetrievalResultTracker spawnWithCurrentCount() {
		return INSTANCE;
	}

}
