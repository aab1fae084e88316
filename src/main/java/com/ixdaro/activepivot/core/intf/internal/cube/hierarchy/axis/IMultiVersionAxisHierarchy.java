package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import java.util.List;

/**
 * Multi-version extension of a {@link IInternalAxisHierarchy}.
 *
 */
public interface IMultiVersionAxisHierarchy
		extends IMultiVersionHierarchy, IInternalAxisHierarchy, IPivotMultiVersionTreeRewriting {

	/**
	 * Narrowed so committing an axis hierarchy gives back an axis hierarchy version.
	 */
	@Override
	IAxisHierarchyVersion commit(IEpoch epoch);

	@Override
	IAxisHierarchyVersion getMostRecentVersion();

	@Override
	IAxisHierarchyTransaction getTransaction();

	@Override
	IAxisHierarchyTransaction getOrCreateTransaction();

	/**
	 * View of the axis hierarchy restricted to the epochs between epochMin and epochMax, keeping
	 * axis member navigation.
	 */
	@Override
	IAxisHierarchy getRange(long epochMin, long epochMax);

	/**
	 * Rewrites the epochs recorded in this hierarchy during a version tree rewrite, driven by the
	 * given epoch config.
	 */
	void rewriteEpochs(
			BaseRewriteContext rewriteContext,
			StructuralTransactionEpochConfig epochConfig);

	/**
	 * Lists the members added and removed between the version at epochFrom and the version at
	 * epochTo, returned as a MembersDelta.
	 */
	MembersDelta computeDeltaBetweenVersion(long epochFrom, long epochTo);

	/**
	 * The list of added and removed {@link IAxisMember}s between two versions.
	 *
	 * @param addedMembers   ordered list of added {@link IAxisMember}s between two versions
	 * @param removedMembers ordered list of removed {@link IAxisMember}s between two versions
	 */
	record MembersDelta(List<IAxisMember> addedMembers, List<IAxisMember> removedMembers) {
	}
}
