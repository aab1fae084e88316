package com.ixdaro.tech.mvcc.api;

import jakarta.annotation.Nullable;

/**
 * A node in a version history: an epoch on a given branch along with information on the underlying
 * history of this branch.
 *
 */
public interface IHistoryNode {

	/** @return The epoch. */
	IEpoch getEpoch();

	/** @return The branch of the node. */
	String getBranch();

	/**
	 * @return The parent branch of the branch the node belongs on (<code>null</code> if the branch is
	 *         not a fork, ie the master branch).
	 */
	@Nullable
	String getParentBranch();

	/**
	 * @return True iff the node has been released. If the node was released, see {@link #getReleaseTimestamp()} for the
	 *         date of release.
	 */
	boolean isReleased();

	/**
	 * @return The time of release of the epoch, if released (else, return is undefined).
	 */
	long getReleaseTimestamp();
}
