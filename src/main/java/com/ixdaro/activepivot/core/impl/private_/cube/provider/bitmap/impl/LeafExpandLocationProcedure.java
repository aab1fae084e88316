package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;

/**
 * Implementation of {@link AIndexedExpandLocationProcedure} for {@link LeafBitmapMatcher}.
 */
public class LeafExpandLocationProcedure extends AIndexedExpandLocationProcedure<LeafBitmapMatcher> {

	/**
	 * Constructor.
	 *
	 * @param location               Base {@link StandardScopeLocation}.
	 * @param analysisLevelsToExpand List of {@link ILevelInfo} by which to expand
	 * @param hierarchies            hierarchies
	 * @param mapping                mapping
	 * @param maxSize                maximum size
	 */
	public LeafExpandLocationProcedure(StandardScopeLocation location,
									   final List<? extends ILevelInfo> analysisLevelsToExpand,
									   final List<? extends IHierarchy> hierarchies,
									   final IInternalHierarchicalMapping mapping,
									   int maxSize) {
		// All expansion logic sits in the parent class; this subclass only fixes the matcher type
		// to LeafBitmapMatcher.
		super(location, analysisLevelsToExpand, hierarchies, mapping, maxSize);
	}
}
