package com.ixdaro.tech.mvcc.api;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * {@link IEpoch} tracker for one or multiple {@link IVersionHistory}.
 * <p>
 * It can listen to actions made on other {@link IMultiVersionRecord} such as new {@link ISubscription} or data update
 * being committed to speculate about the next {@link IEpoch} to release.
 *
 */
public interface IEpochManager {

	/** Identifier. */
	String IDENTIFIER = "Epoch Manager";

	/**
	 * Releases epochs for a branch only if they are verifying a predicate. This method is mostly here to manage time
	 * based discards.
	 * <p>
	 * Once this method is called, for every {@link IEpochHistory} on which the branch exist, any epoch is released by
	 * querying {@link IEpochHistory#releaseEpochs(String, Predicate)} with a {@link Predicate} that returns
	 * <code>true</code> for any epoch included in <code>[fromEpoch, toEpoch]</code>.
	 *
	 * @param branch
	 *            a branch
	 * @param fromEpochId
	 * @param toEpochId
	 * @throws IllegalArgumentException
	 *             is branch is not registered.
	 */
	void releaseEpochs(String branch, long fromEpochId, long toEpochId) throws IllegalArgumentException;

	/**
	 * @return the list of all branches currently being tracked.
	 */
	public Set<String> getBranches();

	/**
	 * Removes all traces of a branch on all {@link IEpochHistory}.
	 * <p>
	 * Any epoch tracked on the given branch is released.
	 *
	 * @param branch
	 */
	void releaseBranch(String branch);

	/**
	 * @return the map of id of the store to its {@link IEpochHistory}
	 */
	public Map<String, ? extends IEpochHistory> getHistories();

	/** Discard */
	public void discard();

	/**
	 * Force release all epochs that matches a given criteria on all branches of all histories.
	 *
	 * @param criteria
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> criteria);

	/** A handler able to intervene in the lifecycle of a {@link IVersion}. */
	interface IVersionLifecycleHandler<V extends IVersion> {
		/**
		 * Called after all the subscribers of the released version have performed their cleaning, and just before the
		 * release is forwarded to the recordset.
		 */
		default void afterRelease(final V version) {}

		/** Called immediately after the creation of a <code>branch</code> */
		default void branchCreated(final String branch) {}

		/** Called immediately after the (manual) release of a <code>branch</code>. */
		default void branchReleased(final String branch) {}

		/**
		 * Called when the manager discards the state of <code>version</code>, either as a seemingly normal operation or
		 * a forced discard.
		 */
		default void onDiscard(final V version) {}
	}
}
