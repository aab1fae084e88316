/*
 * Exposes a materialized cell set whose row ids are positions in the inherited locations
 * dictionary, reading each value through readAggregate with that row id and a measure name.
 * Location lookups go through getPosition, and a negative position is treated as "not in this cell
 * set". The iteration methods walk row ids in increasing order from zero to the dictionary size
 * and stop early when the callback returns false.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.HashSet;
import java.util.Set;

/**
 * Materialized {@link ICellSet} whose axis are ordered by their {@link ILocation}. Its underlying
 * aggregate store is natively stored in the locations order.
 */
public class LocationCellSet extends AbstractCellSet {

	/** Serial version UID. */
	private static final long serialVersionUID = 1332091014950206173L;

	/**
	 * Constructor.
	 *
	 * @param aggregates aggregates from the cellset
	 */
	public LocationCellSet(final IAggregateStore aggregates) {
		super(aggregates);
	}

	/**
	 * Constructor with locations.
	 *
	 * @param locations list of cellset locations
	 * @param aggregate aggregates from the cellset
	 */
	public LocationCellSet(final IWritableDictionary<ILocation> locations, final IAggregateStore aggregate) {
		super(locations, aggregate);
	}

	@Override
	public void forEachCell(final ICellProcedure procedure, final String... measureSelection) {
		// Rows are scanned in dictionary order, and each requested measure is read per row, so the
		// callback sees cells grouped by location. Null values are skipped without consulting the
		// callback.
		final int size = this.locations.size();
		for (int aggregateId = 0; aggregateId < size; aggregateId++) {
			final ILocation location = this.locations.read(aggregateId);
			for (int c = 0; c < measureSelection.length; c++) {
				final String selectedMeasure = measureSelection[c];
				final Object selectedValue = readAggregate(aggregateId, selectedMeasure);
				if (selectedValue != null && !procedure.execute(location, selectedMeasure, selectedValue)) {
					return;
				}
			}
		}
	}

	/**
	 * Visits every available measure of a single location; an unknown location triggers no call at
	 * all. Unlike the selection-based overload, null values are passed to the procedure, not
	 * skipped.
	 */
	public void forEachCell(final ICellProcedure procedure, final ILocation location) {
		final int rowId = this.locations.getPosition(location);
		if (rowId >= 0) {
			final String[] availMeasures = availableMeasures();
			for (int i = 0; i < availMeasures.length; i++) {
				final String availMeasure = availMeasures[i];
				// Returning false stops the remaining measures of this location only; there is no
				// outer loop.
				if (!procedure.execute(location, availMeasure, readAggregate(rowId, availMeasure))) {
					break;
				}
			}
		}
	}

	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		// A negative position means the location is absent, which maps to a null value.
		final int aggregateId = this.locations.getPosition(location);
		return aggregateId < 0 ? null : readAggregate(aggregateId, measure);
	}

	@Override
	public Object getCellValue(final int rowId, final String measure) {
		// Negative row ids yield null; non-negative ids are passed to readAggregate as they are.
		return rowId < 0 ? null : readAggregate(rowId, measure);
	}

	@Override
	public void forEachLocation(final IIndexProcedure procedure) {
		// Only row ids are passed, so the loop never reads a location from the dictionary.
		final int size = this.locations.size();
		for (int aggregateId = 0; aggregateId < size; aggregateId++) {
			if (!procedure.execute(aggregateId)) {
				break;
			}
		}
	}

	 @Override
	 public void forEachLocation(final ILocationProcedure procedure) {
		 final int size = this.locations.size();
		 for (int aggregateId = 0; aggregateId < size; aggregateId++) {
			 final ILocation location = this.locations.read(aggregateId);
			 if (!procedure.execute(location, aggregateId)) {
				 break;
			 }
		 }
	 }

	 @Override
	 public Set<ILocation> getLocations() {
		 // The set is pre-sized to the dictionary size because every row contributes one location.
		 final Set<ILocation> results = new HashSet<>(this.locations.size());
		 final int size = this.locations.size();
		 for (int aggregateId = 0; aggregateId < size; aggregateId++) {
			 results.add(this.locations.read(aggregateId));
		 }
		 return results;
	 }

	 @Override
	 public boolean isEmpty() {
		 // A null dictionary counts as empty, so this check works before any locations exist.
		 return null == this.locations || this.locations.size() == 0;
	 }

	 @Override
	 public ILocation getLocation(int rowId) {
		 // Negative ids map to null, matching the convention used by getCellValue.
		 if (rowId < 0) {
			 return null;
		 }
		 return this.locations.read(rowId);
	 }

	 @Override
	 public int getRowId(ILocation location) {
		 // Returns the dictionary position directly, so an absent location gives the same negative
		 // value that the lookups above test for.
		 return this.locations.getPosition(location);
	 }
}
