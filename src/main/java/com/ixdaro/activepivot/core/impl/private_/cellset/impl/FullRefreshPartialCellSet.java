package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedCellSet;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IFullRefreshCellSet;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Collection;
import java.util.Set;

/**
 * <p>
 * This class results from a call to {@link FullRefreshCellSet#getPartialCellSet(Collection, Collection)}.
 * </p>
 * <p>
 * This operation doesn't copy the underlying data of the parent cell set,
 * so don't be surprised if future data updates of the parent update the present
 * object as well.
 * </p>
 * 
 */
public class FullRefreshPartialCellSet extends PartialCellSet<FullRefreshCellSet> implements IFullRefreshCellSet {

	/** Serialization version. */
	private static final long serialVersionUID = 5641881012570761302L;

	/**
	 * Create the {@link FullRefreshPartialCellSet}.
	 * 
	 * @param parent               the parent cell set.
	 * @param scope                the original scope contributions.
	 * @param restrictionMeasures  the restriction on measures.
	 */
	public FullRefreshPartialCellSet(final FullRefreshCellSet parent, final IBitmap scope, final Collection<String> restrictionMeasures) {
		super(parent, scope, restrictionMeasures);
	}

	@Override
	public Set<ILocation> getOriginalScopeLocations() {
		return this.parent.getOriginalScopeLocations();
	}

	@Override
	public Set<String> getOriginalMeasures() {
		return this.parent.getOriginalMeasures();
	}

	@Override
	public boolean isEmpty() {
		// Emptiness comes from the parent's original sets, not from the restricted bitmap, so a
		// partial set whose filter selects nothing can still be non-empty.
		return getOriginalScopeLocations().isEmpty() || getOriginalMeasures().isEmpty();
	}

	@Override
	public void forEachCellInScope(final ILocation scope, final ICellProcedure procedure, final String ... selectedMeasures) {
		final ScopedCellSet.IScope scopeFilter = this.parent.getScopes().get(scope);
		if (scopeFilter == null) {
			return;
		}

		IBitmap cloned;
		// The shared filter is copied under its lock because restrainIn changes the bitmap it is
		// given.
		synchronized (this.scopesFilter) {
			cloned = this.scopesFilter.deepCopy();
		}
		// The copy now keeps only aggregates that are both in this partial set and in the
		// requested scope.
		scopeFilter.restrainIn(cloned);
		cloned.forEachBit((aggregateId) -> {
			// Locations and values are read from the parent on each call, so updates to the parent
			// show through here.
			final ILocation location = this.parent.getLocation(aggregateId);
			for (final String selectedMeasure : selectedMeasures) {
				final Object selectedValue = this.parent.readAggregate(aggregateId, selectedMeasure);
				if (selectedValue == null) {
					continue;
				}
				if (!procedure.execute(location, selectedMeasure, selectedValue)) {
					return false;
				}
			}
			return true;
		});
	}

	@Override
	public String toString() {
		return "FullRefreshPartialCellSet [originalScopeLocations=" + getOriginalScopeLocations() +
				", cells={" + super.toString() +
				"}]";
	}
}
