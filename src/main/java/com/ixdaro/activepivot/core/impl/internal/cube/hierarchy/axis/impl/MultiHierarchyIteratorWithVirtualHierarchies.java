package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.util.impl.ACartesianProductMultiIterator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.internal.collections.ResettableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator used to iterate over several hierarchies.
 *
 */
public final class MultiHierarchyIteratorWithVirtualHierarchies
		extends ACartesianProductMultiIterator<IAxisMember[], IAxisMember>
		implements ResettableIterator<IAxisMember[]> {

	/**
	 * Set of hierarchies to iterate on.
	 */
	private final List<? extends IAxisHierarchy> hierarchies;

	// TODO Use only ints for the paths
	/**
	 * Set of paths corresponding to each hierarchy.
	 */
	private final List<Object[]> paths;

	/**
	 * Buffered return value.
	 */
	private final IAxisMember[] valuesBuffer;

	private final IInternalActivePivotVersion pivot;

	/**
	 * Create an iterator, considering only the members defined in each hierarchy using the corresponding path to
	 * constraint each one of them.
	 *
	 * @param hierarchies  The hierarchies to iterate.
	 * @param paths        The path iterated in each hierarchy.
	 * @param pivotVersion The pivot version used to retrieve the members of virtual hierarchies.
	 */
	public MultiHierarchyIteratorWithVirtualHierarchies(
			final List<? extends IAxisHierarchy> hierarchies,
			final List<Object[]> paths,
			final IInternalActivePivotVersion pivotVersion) {
		super(hierarchies.size()); // Reset done later
		// Fails fast on mismatched lists, since createIterator looks up the path at the same index
		// as the hierarchy.
		if (hierarchies.size() != paths.size()) {
			throw new IllegalArgumentException(
					"The hierarchies and the paths should have the same size: %d != %d"
							.formatted(hierarchies.size(), paths.size()));
		}
		// Checks the pivot context against these hierarchies before iteration starts; it runs
		// before any field is set.
		AllFilters.ensureNoOrOn(
				pivotVersion.getContext(),
				hierarchies
						.stream()
						.map(h -> h.getHierarchyInfo().getIdentifier())
						.toArray(HierarchyIdentifier[]::new));
		this.hierarchies = hierarchies;
		this.paths = paths;
		this.valuesBuffer = createCurrentValuesArray(this.numIterators);
		this.pivot = pivotVersion;
		// init must come last because createIterator reads hierarchies, paths and pivot.
		init();
	}

	@Override
	public void reset() {
		init();
	}

	@Override
	protected IAxisMember[] createCurrentValuesArray(final int length) {
		return new IAxisMember[length];
	}

	@Override
	public IAxisMember[] next() {
		if (!this.hasNext) {
			throw new NoSuchElementException();
		}
		// This array is shared across calls and overwritten by each next, so callers must copy it
		// to keep the values.
		IAxisMember[] values = this.valuesBuffer;
		System.arraycopy(this.currentValues, 0, values, /*pos*/ 0, this.numIterators);
		this.hasNext = moveToNext();
		return values;
	}

	@Override
	protected Iterator<? extends IAxisMember> createIterator(int idx) {
		final IAxisHierarchy hierarchy = this.hierarchies.get(idx);
		final Object[] path = this.paths.get(idx);
		// Virtual hierarchies have their members resolved through the pivot version instead of
		// through the hierarchy's own iterator.
		if (hierarchy.getHierarchyInfo().isVirtual()) {
			return new VirtualHierarchyMembersRetriever(hierarchy.getHierarchyInfo(), this.pivot)
					.retrieveMembersInVirtualHierarchy(path)
					.iterator();
		} else {
			return hierarchy.membersIterator(path);
		}
	}

}
