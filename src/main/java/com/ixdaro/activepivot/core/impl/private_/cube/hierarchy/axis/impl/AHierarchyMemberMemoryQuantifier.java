package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

/**
 * Plugin value for quantifying the memory consumption of the members of a hierarchy level. The
 * provided <i>statistics</i> is the number of bytes.
 *
 * <p>Implementation note: only a minimal, fixed size per member is reported.
 */
public abstract class AHierarchyMemberMemoryQuantifier
    extends PluginValue
    implements IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevelInfo>> {
	/**
	 * Fixed per-member byte cost used by subclasses in their estimate; it is not measured from
	 * actual member objects.
	 */
	protected static final int MEMBER_SIZE = 196;

	@Override
	public long computeStatistics(IPair<IAxisHierarchyVersion, ILevelInfo> inspected) {
		final IAxisHierarchyVersion hierarchy = inspected.getLeft();
		final ILevelInfo level = inspected.getRight();

		// Virtual hierarchies hold no stored members, so they report zero bytes without iterating.
		if (hierarchy.getHierarchyInfo().isVirtual()) {
			return 0L;
		}

		final long memberCount = getMemberCount(hierarchy, level);

		// Throws ArithmeticException if the member count exceeds the int range instead of silently
		// truncating it.
		return estimate(Math.toIntExact(memberCount));
	}

	/**
	 * Counts members by walking the whole iterator for the level, so cost is linear in the member
	 * count.
	 */
	protected long getMemberCount(IAxisHierarchyVersion hierarchy, ILevelInfo level) {
		return StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(
						hierarchy.membersIterator(level.getOrdinal()), Spliterator.ORDERED),
				false)
				.count();
	}

	/**
	 * Turns a member count into a byte estimate; must not be negative for a zero count.
	 */
	protected abstract long estimate(int memberCount);
}
