package com.ixdaro.tech.mvcc.api;

import com.ixdaro.tech.core.api.collections.IRangeUnion;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;

import gnu.trove.set.TLongSet;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * History manager for a set of {@link IEpoch}, tracking epoch marking and releasing.
 *
 */
public interface IEpochHistory {

	/** @return The id of the {@link IMultiVersionDictionary} or {@link IMultiVersionStore} this history refers to. */
	String getMultiVersionId();

	/** @return the ranges of discarded versions between the oldest epoch and the current one. */
	IRangeUnion getDiscardedRanges();

	/**
	 * @return the identifier of the most recent epoch ever marked on any branch of this history
	 *         or {@link IEpoch#POINT_BEFORE_TIME} if no epoch has ever been marked.
	 */
	long getCurrentEpoch();

	/**
	 * @return the identifier of the oldest existing epoch (ie the oldest epoch which was marked and not released) or
	 *         {@link IEpoch#POINT_BEFORE_TIME} if no epoch has ever been marked.
	 * @see #discard()
	 */
	long getOldestEpoch();

	/**
	 * @return an immutable list of the marked versions which were marked and not yet released, including the head of
	 *         each branch of the history.
	 */
	TLongSet getNotReleasedEpochs();

	/**
	 * @return an immutable set of the epochs marked on a **branch** of the history, ie this excludes the initial head
	 *         of each fork
	 */
	Set<Long> getMarkedEpochs();

	/**
	 * Marks an epoch using its identifier.
	 *
	 * @param epochId
	 *            the id of the epoch to mark.
	 * @throws AbandonedEpochException
	 *             if the requested epoch has been discarded.
	 */
	void markEpoch(long epochId) throws AbandonedEpochException;

	/**
	 * Unmarks an epoch using its identifier.
	 *
	 * @param epochId
	 *            the id of the epoch to unmark.
	 */
	void unmarkEpoch(long epochId);

	/**
	 * Marks the {@link IEpoch} which corresponds to the head of the history, on the {@link IEpoch#MASTER_BRANCH_NAME}
	 * branch.
	 *
	 * @return the new {@link IEpoch}
	 */
	default IEpoch markHead() {
		// Shortcut for the master branch; implementations define the branch behaviour.
		return markHead(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Marks the {@link IEpoch} which corresponds to the head of the history, on the given branch.
	 *
	 * @param branch
	 *            the branch on which to mark the epoch.
	 * @return the new {@link IEpoch}.
	 * @throws UnknownBranchException
	 *             if <code>branch</code> is not a valid branch name.
	 */
	IEpoch markHead(final @Nullable String branch) throws UnknownBranchException;

	/**
	 * Releases all epochs whose id is major than fromId and minor than toId in the given
	 * branch
	 *
	 * @param branch
	 * @param fromId
	 * @param toId
	 * @throws NullPointerException
	 *             is branch is null.
	 */
	void releaseEpochs(final String branch, final long fromId, final long toId) throws NullPointerException;

	/**
	 * Releases epochs from oldest to most recent only if they are verifying a predicate. This method is mostly here to
	 * manage time based discards.
	 *
	 * @param branch
	 * @param criteria
	 *            a criteria to release or not a given epoch
	 * @throws NullPointerException
	 *             is branch is null.
	 */
	void releaseEpochs(final String branch, final Predicate<IHistoryNode> criteria) throws NullPointerException;

	/**
	 * Returns a list of the branches.
	 *
	 * @return an list to iterate over all branches. Branches are sorted in order of creation.
	 */
	List<? extends IBranchInfo> getBranches();

	/** @see #getBranches() */
	default Set<String> getBranchNames() {
		// Derived from getBranches, so it reflects the same snapshot of branches at call time.
		return BranchInfo.extractBranchNames(getBranches());
	}

	/**
	 * Closes a fork in the history. Releases all epochs registered on the forked branch.
	 *
	 * @param branch
	 * @throws IllegalArgumentException
	 */
	void releaseBranch(String branch) throws IllegalArgumentException;

	/**
	 * Forces the discard of epochs.
	 *
	 * @param criteria
	 *            a criteria to release or not a given epoch
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> criteria);

	/**
	 * No contract is stated here beyond the signature; implementations decide what compress alters
	 * in the history.
	 */
	void compress();

	/** Closes the history. */
	void close();

}
