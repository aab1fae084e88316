package com.ixdaro.tech.mvcc.api;

/**
 * Information about the state (availability) of a branch in an {@link IEpochHistory}.
 *
 */
public interface IBranchInfo {

	/** @return the branch identifier. */
	String getName();

	/**
	 * @return the identifier of the epoch at which the branch has been forked (<code>-1</code> if it has no parent and
	 *         considered to have been forked from the beginning of time.
	 */
	long getForkPoint();

	/**
	 * @return the name of the parent branch on which this branch was created, or null if this is the main branch.
	 */
	String getParentBranch();

	/** @return the identifier of the oldest epoch that still exists on this branch. */
	long getStart();

	/** @return the identifier of the most recent epoch that existed on this branch. */
	long getEnd();

	/** @return the identifier of the epoch that is currently the head of this branch. */
	long getHead();
}
