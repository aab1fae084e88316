package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMapping;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

/**
 * Aggregates all discriminator autocompletion behaviors.
 *
 */
public interface ISharedMemberSubTreesContributor {

	/** Property key of the number of generated members processed by an individual thread */
	String ALTERNATE_BATCH_SIZE = "ALTERNATE_BATCH_SIZE";

	/** Property key of the number of threads generating alternate mapping deltas */
	String ALTERNATE_MAPPING_CONTRIBUTION_THREADS = "ALTERNATE_MAPPING_CONTRIBUTION_THREADS";

	/**
	 * Navigates through the source and target member tree and applies locally on a new {@link AxisHierarchy}
	 * the mapping contained in the {@link AlternateMapping}.
	 *
	 * @param sourceTree
	 * 		the member tree that will be derived
	 * @param sourceMembersToTargetMembers
	 * 		the mapping to apply
	 * @param localMembersToTargetMembers
	 * 		the mapping to apply in a local context
	 * @return the derived {@link AxisHierarchy}
	 */
	AxisHierarchy[] contributeSharedMemberSubTrees(
			AxisHierarchy sourceTree,
			AlternateMapping sourceMembersToTargetMembers,
			AlternateMapping localMembersToTargetMembers);

	/**
	 * Register a new discriminator within the standard members contributor.
	 *
	 * @param sourceTree
	 * 		the corresponding tree
	 * @param sourcePath
	 * 		the member path
	 * @param level
	 * 		the discriminator level
	 */
	void addToStandardMembers(AxisHierarchy sourceTree, Object[] sourcePath, int level);

	/**
	 * Create a new contributor with a separate lazy tree but sharing the standard member contributor
	 *
	 * @param dictionariesToCheck
	 * 		the write able dictionaries
	 * @param hierarchyInfo
	 * 		hierarchy info to derive
	 * @return the spawned contributor
	 */
	ISharedMemberSubTreesContributor spawn(
			final IWritableDictionary<Object>[] dictionariesToCheck,
			final IHierarchyInfo hierarchyInfo);

	/**
	 * Imitates the given contributor after the common prefix.
	 *
	 * @param commonContributor
	 * 		the common alternate member mapper to imitate
	 * @param commonPrefixMember
	 * 		the common prefix member of the deltas
	 * @param newSharedDelta
	 * 		the member of the shared delta
	 */
	void imitate(
			final ISharedMemberSubTreesContributor commonContributor,
			final IAxisMember commonPrefixMember,
			final IAxisMember newSharedDelta);

	/**
	 * Retrieves the contributor's memory consumption.
	 *
	 * @return The memory consumption of the contributor
	 */
	long getShallowHeapFootPrint();

	/**
	 * @return true if the drilldown mechanism is current used by a hierarchy, false otherwise
	 */
	boolean isDrillDownEnabled();
}
