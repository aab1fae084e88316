package com.ixdaro.tech.mvcc.internal.structure;

import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Set;

/**
 * Maps {@link IEpoch epochs} to their rewritten epochs.
 *
 */
public interface IEpochMapper {

	/**
	 * Returns the rewritten version of the given epoch.
	 * For a rewritten epoch, its rewritten version is the epoch itself.
	 *
	 * @param epoch the epoch of a version to rewrite.
	 * @return the rewritten version for the given epoch.
	 */
	IEpoch getRewrittenEpoch(IEpoch epoch);

	/**
	 * Same as {@link #getRewrittenEpoch(IEpoch)} but using the epoch's name.
	 * @param epochName the name of an epoch to rewrite.
	 * @return the rewritten epoch.
	 * @see #getRewrittenEpoch(IEpoch)
	 */
	IEpoch getRewrittenEpoch(String epochName);

	/**
	 * Returns the most recent epoch known to this mapper.
	 */
	IEpoch getLatestEpoch();

	/**
	 * Returns the oldest epoch known to this mapper.
	 */
	IEpoch getOldestEpoch();

	/**
	 * @return the names of all branches in the epoch mapper.
	 */
	Set<String> getBranches();

	/**
	 * Returns the rewritten epoch for the given epoch ID.
	 * For a rewritten epoch, its rewritten version is the epoch itself.
	 * @param epochId the epoch to rewrite.
	 * @return the rewritten epoch.
	 * @see #getRewrittenEpoch(IEpoch)
	 */
	long rewriteEpoch(final long epochId);
}
