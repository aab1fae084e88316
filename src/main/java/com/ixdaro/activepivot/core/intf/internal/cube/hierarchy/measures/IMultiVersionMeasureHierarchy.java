package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMeasureHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * {@link IMultiVersionHierarchy} for measures.
 *
 */
public interface IMultiVersionMeasureHierarchy extends IMultiVersionHierarchy, IMeasureHierarchy {
	/**
	 * Commit the transaction and return the created {@link IMeasureHierarchyVersion}.
	 *
	 * @param commitVersion the epoch of the commit.
	 * @return the {@link IMeasureHierarchyVersion} created
	 */
	@Override
	IMeasureHierarchyVersion commit(IEpoch commitVersion);

	/**
	 * Covariant overrides narrow the generic hierarchy types to their measure-specific forms, so
	 * callers need no casts.
	 */
	@Override
	IMeasureHierarchyVersion getMostRecentVersion();

	@Override
	IMeasureHierarchyTransaction getTransaction();

	@Override
	IMeasureHierarchyTransaction getOrCreateTransaction();

	/**
	 * Both bounds are inclusive, so firstIncluded equal to lastIncluded selects a single version.
	 */
	@Override
	IMeasureHierarchy getRange(long firstIncluded, long lastIncluded);
}
