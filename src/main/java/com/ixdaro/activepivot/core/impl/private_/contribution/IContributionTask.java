package com.ixdaro.activepivot.core.impl.private_.contribution;

import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;

/**
 * Task responsible for doing DataContributions.
 */
public interface IContributionTask {

	/**
	 * Tries to perform this task, synchronously.
	 *
	 * @return true iff this task was performed
	 * @throws ContributionException If the task could not be performed.
	 */
	boolean tryPerform() throws ContributionException;

	/**
	 * Performs this task, synchronously.
	 *
	 * @throws ContributionException If this contribution cannot be performed.
	 */
	void perform() throws ContributionException;

}
