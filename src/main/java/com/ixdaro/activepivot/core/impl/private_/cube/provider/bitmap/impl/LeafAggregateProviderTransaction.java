/*
 * Transaction over a LeafAggregateProviderBase whose only specialization is building
 * LeafExpandLocationProcedure instances when a location must be expanded over analysis levels; the
 * base goes to the superclass unchanged.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;

/**
 * Transaction that uses a single
 * {@link LeafBitmapMatcher}.
 *
 */
public class LeafAggregateProviderTransaction extends AIndexedAggregateProviderTransaction<LeafBitmapMatcher> {


	@Override
	protected AIndexedExpandLocationProcedure<LeafBitmapMatcher> createProcedure(StandardScopeLocation scopeLoc,
			List<ILevelInfo> levelsToExpand, List<? extends IHierarchy> hierarchies,
			IInternalHierarchicalMapping mapping, int maxSize) {
		// Every argument is forwarded in the same order, so the leaf procedure sees exactly the
		// location, levels, hierarchies, mapping and maxSize given here.
		return new LeafExpandLocationProcedure(scopeLoc, levelsToExpand, hierarchies, mapping, maxSize);
	}

	/**
	 * Creates a new AggregateProviderTransaction.
	 *
	 * @param base The base to modify
	 */
	public LeafAggregateProviderTransaction(LeafAggregateProviderBase base) {
		super(base);
	}

}
