package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

/**
 * Util methods related to {@link IEpoch epochs}.
 *
 */
public class EpochUtil {

	private EpochUtil() {
		super();
		// Nothing to do.
	}

	/**
	 * Returns whether the given epoch belongs to the given branch.
	 *
	 * @param epoch Epoch to check.
	 * @param branch Branch to check. {@code null} represents any branch.
	 * @return {@code true} if {@code branch} is {@code null} or if the epoch belongs to this branch,
	 *     {@code false} otherwise
	 */
	public static boolean belongsTo(final IEpoch epoch, final @Nullable String branch) {
		// A null branch matches every epoch; otherwise the epoch's branch must be exactly equal.
		return null == branch || branch.equals(epoch.getBranch());
	}

	/**
	 * Say if the epoch is a what if one or not.
	 *
	 * @param epoch The epoch to test.
	 * @return the status of the epoch.
	 */
	public static boolean isWhatIf(final IEpoch epoch) {
		return isWhatIf(epoch.getBranch(), epoch.isShadow());
	}

	/**
	 * Whether branch/shadow combination is a what-if.
	 *
	 * @param branch A branch.
	 * @param shadow Whether the epoch is shadow or not.
	 * @return {@code false} is the master branch and not shadow, {@code true} otherwise.
	 */
	public static boolean isWhatIf(final String branch, final boolean shadow) {
		// An epoch is what-if when it is shadow or sits on any branch other than master.
		return shadow || !IEpoch.MASTER_BRANCH_NAME.equals(branch);
	}
}
