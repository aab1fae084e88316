package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;

/**
 * Collector fueling up an {@link IHierarchy}, or being result of data retrieval.
 *
 */
public interface IHierarchyCollector extends IHierarchy {

	/**
	 * Records one contribution of the member at the given path on behalf of the contributor; fails
	 * with ContributionException when the contribution cannot be made.
	 */
	void contributeMember(Object[] path, long contributorId) throws ContributionException;

	/**
	 * Folds the content of another hierarchy into this collector; fails with MergeException.
	 */
	void merge(IHierarchy hierarchy) throws MergeException;
}
