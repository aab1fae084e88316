package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.IStandardMemberResolver;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * A special {@link INoAccessCubeFilter} that considers all cell cordinates as protected and hence
 * all cells will be unauthorized.
 */
@EqualsAndHashCode
public final class GlobalNoAccessCubeFilter implements INoAccessCubeFilter {

	/** The instance of the filter. */
	private static final GlobalNoAccessCubeFilter INSTANCE = new GlobalNoAccessCubeFilter();

	/** Create the singleton instance of the filter. */
	public static GlobalNoAccessCubeFilter create() {
		// The filter is stateless, so every caller receives the same shared instance.
		return INSTANCE;
	}

	private GlobalNoAccessCubeFilter() {}

	@Override
	public boolean isGranted(
			HierarchyIdentifier hierarchyId,
			List<?> basePaths,
			IStandardMemberResolver memberResolver) {
		return false;
	}

	@Override
	public boolean isGranted(
			Map<HierarchyIdentifier, List<?>> coordinates,
			IStandardMemberResolver memberResolver) {
		return false;
	}

	@Override
	public boolean isRestricted(HierarchyIdentifier hierarchyInfo) {
		return true;
	}

	@Override
	public INoAccessCubeFilter clone() {
		try {
			return (INoAccessCubeFilter) super.clone();
		} catch (final CloneNotSupportedException e) {
			// This should not be reachable, because the interface chain is expected to include
			// Cloneable.
			throw new IllegalStateException("Failed to clone this stateless object", e);
		}
	}

	@Override
	public INoAccessCubeFilter intersect(final INoAccessCubeFilter toIntersect) {
		// Intersecting with a filter that denies everything still denies everything, so the
		// argument is ignored.
		return this;
	}
}
