/*
 * Extends a scoped cell set with the scope locations and measure names recorded for a full
 * refresh; the no-argument constructor leaves both null. availableMeasures and isEmpty read only
 * these recorded sets, not the stored cells. getPartialCellSet turns requested scopes into a
 * bitmap and wraps this object in a FullRefreshPartialCellSet without copying data.
 * forEachCellInScope walks a snapshot of one scope's aggregate ids and hands each non-null measure
 * value to the procedure until it returns false.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedCellSet;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IFullRefreshCellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * {@link ScopedCellSet} implementation for full refreshes after updates.
 * This subclass keeps track of the scopes and measures associated with the
 * full refresh operation so that they can be returned by {@link #getPartialCellSet(Collection, Collection)}.
 *
 */
public class FullRefreshCellSet extends ScopedCellSet implements IFullRefreshCellSet, IScopedCellSet {

	/** The scope locations that are present in the query result. */
	protected final Set<ILocation> originalScopeLocations;
	
	/** The measures that are present in the query result. */
	protected final Set<String> originalMeasures;

	/**
	 * Create a {@link FullRefreshCellSet}.
	 *
	 */
	public FullRefreshCellSet() {
		this(null, null);
	}

	public FullRefreshCellSet(final Set<ILocation> originalScopeLocations, final Set<String> originalMeasures) {
		super();

		this.originalScopeLocations = originalScopeLocations;
		this.originalMeasures = originalMeasures;
	}

	/**
	 * @return the originalScopeLocations
	 */
	@Override
	public Set<ILocation> getOriginalScopeLocations() {
		return this.originalScopeLocations;
	}

	/**
	 * @return the originalMeasures
	 */
	@Override
	public Set<String> getOriginalMeasures() {
		return this.originalMeasures;
	}

	@Override
	public String[] availableMeasures() {
		// Reading the field once keeps the array size and its contents tied to the same set.
		final Set<String> currentOriginalMeasures = this.originalMeasures;
		return currentOriginalMeasures.toArray(new String[currentOriginalMeasures.size()]);
	}

	@Override
	public boolean isEmpty() {
		// Either recorded set being empty is enough; for example, two scopes with zero measures
		// count as empty.
		return this.originalScopeLocations.isEmpty() || this.originalMeasures.isEmpty();
	}

	@Override
	public IFullRefreshCellSet getPartialCellSet(final Collection<ILocation> scopes, final Collection<String> measures) {
		final IBitmap scopedFilter = computeContribution(scopes);
		// A null measure collection selects every recorded measure.
		final Collection<String> selectedMeasures = measures == null ? Arrays.asList(availableMeasures()) : measures;
		return new FullRefreshPartialCellSet(this, scopedFilter, selectedMeasures);
	}

	@Override
	@SneakyThrows
	public void forEachCellInScope(final ILocation scope, final ICellProcedure procedure, final String ... selectedMeasures) {
		// A scope never registered here yields no cells at all.
		final IScope scopeFilter = this.scopes.get(scope);
		if (scopeFilter != null) {
			IScope cloned;
			// Cloning under the scope's lock takes a snapshot, so the walk below runs without
			// holding that lock.
			synchronized (scopeFilter) {
				cloned = scopeFilter.clone();
			}
			cloned.forEachEntry((aggregateId) -> {
				final ILocation location = this.locations.read(aggregateId);
				for (final String selectedMeasure : selectedMeasures) {
					final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
					// Measures with no value for this aggregate are skipped, never passed on as
					// null.
					if (selectedValue == null) {
						continue;
					}
					if (!procedure.execute(location, selectedMeasure, selectedValue)) {
						// The procedure's false result is returned to forEachEntry as the request
						// to stop.
						return false;
					}
				}
				return true;
			});
		}
	}

	@Override
	public String toString() {
		return "FullRefreshCellSet [originalScopeLocations=" + this.originalScopeLocations +
				", cells={" + super.toString() +
				"}]";
	}
}
