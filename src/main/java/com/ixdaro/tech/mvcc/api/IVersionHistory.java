package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import jakarta.annotation.Nullable;

import java.util.Map;

/**
 * Union of {@link IEpochHistory} (which only manages epochs) and {@link IVersion} to maintain the version of a
 * {@link IMultiVersionRecord} at any epoch since the oldest existing one.
 * <p>
 * Keeping the {@link IEpochHistory} as a separate part and associative types allows them to track only whether these
 * epochs are verified, to use less space, since some {@link IMultiVersionRecord} do not need to implement more than
 * that.
 *
 * @param <V>
 *            The type of the {@link IVersion}
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {

	/**
	 * Current head of the store, considered as a marked {@link IEpoch}.
	 *
	 * @param branch
	 *            The branch for which the head must be returned. Passing <code>null</code> is equivalent to passing
	 *            {@link IEpoch#MASTER_BRANCH_NAME}.
	 * @return The {@link IEpoch} and the {@link IVersion} relative to the head of the history.
	 * @throws UnknownBranchException
	 *             if <code>branch</code> is not a valid branch name.
	 */
	V getHead(final @Nullable String branch) throws UnknownBranchException;

	/**
	 * Returns context relative to the head of each branch of the history. This is not like a call to
	 * {@link #getHead(String)} for all branches as this a consistent picture of the state of the history.
	 *
	 * @return an immutable map from branch identifier to relevant head information.
	 */
	Map<String, IHeadInfo<V>> getHeads();

	/**
	 * @param branch
	 *            a branch
	 * @return the parent branch of the given branch, or null if the given branch is the master branch.
	 */
	@Nullable
	String getParentBranch(String branch);

	/**
	 * Returns the version at a given epoch using its identifier.
	 *
	 * @param branch
	 * @param epochId
	 *            the id of the epoch containing the data being requested.
	 * @return a {@link V} containing the data at given epoch id, i.e. the data at {@link IEpoch} with requested id on
	 *         given branch if such an epoch was marked, or the state of the most recent marked epoch before that epoch.
	 * @throws AbandonedEpochException
	 *             when requesting a epochId that is before the oldest epoch which hasn't been discarded
	 */
	V getVersion(final @Nullable String branch, final long epochId) throws AbandonedEpochException;

	/**
	 * Returns the version at a given epoch using the most up-to-date epoch that existed with the given label
	 *
	 * @param epochLabel
	 *            the label of the desired epoch
	 * @return a {@link V} containing the data at given epoch id, i.e. the data at {@link IEpoch} with requested id on
	 *         given branch if such an epoch was marked, or the state of the most recent marked epoch before that epoch.
	 * @throws UnknownEpochException
	 *             if the epochLabel is unknown
	 */
	V getVersion(final String epochLabel) throws UnknownEpochException;

	/**
	 * Returns the version at the given epoch, more precisely, at the newest epoch marked with the given epoch id.
	 * <p>
	 * Note that it is different from the method {@link #getVersion(String, long)}. Indeed, if you want to access the
	 * data at the epoch marked with id {@code 126} and the last epoch marked with id {@code 125} was last updated at
	 * {@code 123}, the former method will return the state of the history at version {@code 123}, whereas this method
	 * will throw an {@link UnknownEpochException}.
	 *
	 * @param epochId
	 *            the id of the epoch containing the data being requested.
	 * @return the exact state of the history at the version requested.
	 *
	 * @throws UnknownEpochException
	 *             if the epochId is unknown
	 */
	V getExactVersion(final long epochId) throws UnknownEpochException;

	/**
	 * Returns the version at a given time using the most up-to-date epoch that happened before this time or
	 * <code>null</code> if no such epoch exists.
	 *
	 * @param branch
	 *            the branch on which query the head.
	 * @param dateInMillis
	 *            from epoch time (1970_01_01_0000:00) in UTC.
	 * @return the version at the last epoch marked that happened before the given time.
	 * @throws IllegalArgumentException
	 * @throws AbandonedEpochException
	 */
	V getVersionByTime(final String branch, final long dateInMillis) throws AbandonedEpochException, IllegalArgumentException;

	/**
	 * Returns the oldest version between {@link IEpochHistory#getOldestEpoch()} and
	 * {@link IEpochHistory#getCurrentEpoch()}.
	 *
	 * @return The oldest version of the history.
	 */
	V getOldestVersion();

	/** Iterates over all the versions between its start (head on the master branch) and its end (oldest version). */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * Adds a state to the history.
	 *
	 * @param newVersion
	 *            the state to add.
	 */
	void record(V newVersion);

	/**
	 * Called with the epoch being committed; the ordering relative to record is defined by
	 * implementations.
	 */
	void onCommit(IEpoch committingEpoch);

	/**
	 * Discards old snapshots. Not {@link IEpoch} will be truncated or released so as to still support the current
	 * {@link #getOldestEpoch()}.
	 *
	 */
	void discard();

}
