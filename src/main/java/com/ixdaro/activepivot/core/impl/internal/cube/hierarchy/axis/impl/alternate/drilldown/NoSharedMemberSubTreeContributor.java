package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMapping;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Neutral drill down contributor.
 *
 */
public final class NoSharedMemberSubTreeContributor implements ISharedMemberSubTreesContributor {

	/** Singleton instance */
	public static final ISharedMemberSubTreesContributor INSTANCE =
			new NoSharedMemberSubTreeContributor();

	/**
	 * Private, so INSTANCE is the only instance this class creates.
	 */
	private NoSharedMemberSubTreeContributor() {}

	@Override
	public AxisHierarchy[] contributeSharedMemberSubTrees(
			final AxisHierarchy sourceTree,
			final AlternateMapping sourceMembersToTargetMembers,
			final AlternateMapping localMembersToTargetMembers) {
		// An empty array rather than null, so a caller looping over the returned deltas does zero
		// iterations.
		return new AxisHierarchy[0];
	}

	@Override
	public void addToStandardMembers(
			final AxisHierarchy sourceTree,
			final Object[] sourcePath,
			final int level) {
		// Do nothing
	}

	@Override
	public ISharedMemberSubTreesContributor spawn(
			final IWritableDictionary<Object>[] dictionariesToCheck,
			final IHierarchyInfo hierarchyInfo) {
		// Returns the same singleton, since there is no per-hierarchy state; the dictionaries and
		// hierarchy info are ignored.
		return this;
	}

	@Override
	public void imitate(
			final ISharedMemberSubTreesContributor commonContributor,
			final IAxisMember commonPrefixMember,
			final IAxisMember newSharedDelta) {
		// Do nothing
	}

	@Override
	public long getShallowHeapFootPrint() {
		// Holds no maps or sets, so it reports zero bytes.
		return 0L;
	}

	@Override
	public boolean isDrillDownEnabled() {
		// Unlike SharedMemberSubTreeContributor, which returns true.
		return false;
	}
}
