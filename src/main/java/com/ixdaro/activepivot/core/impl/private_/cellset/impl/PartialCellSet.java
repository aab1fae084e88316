/*
 * Presents a read-only view of a parent cell set, limited to the parent row ids set in a bitmap
 * and to a fixed set of measure names. Row ids are the parent's own, so every value and location
 * is read from the parent once the row has passed the bitmap test. Iteration walks the bitmap with
 * forEachBit. The location-oriented walks batch rows in blocks of 64 and report only rows that
 * have at least one non-null value, so counts and location sets reflect populated rows, not all
 * scoped rows.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSetProcedure;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read-only and filtered version of an existing {@link ICellSet}.
 * All returned values are taken from the {@link #parent cellset}.
 *
 */
public class PartialCellSet<T extends ICellSet> implements ICellSet {

	private static final long serialVersionUID = -6109876052282209196L;

	/**
	 * Parent {@link ICellSet} of the partial cell set.
	 */
	protected final T parent;

	/**
	 * Subset of parent rowIds
	 */
	protected final IBitmap scopesFilter;

	/**
	 * Subset of measures
	 */
	protected final Set<String> selectedMeasures;

	/**
	 * Constructor.
	 *
	 * @param parent the cellset parent
	 * @param scope the scope
	 * @param measures the measures
	 */
	public PartialCellSet(final T parent, final IBitmap scope, final Collection<String> measures) {
		this.parent = parent;
		this.scopesFilter = scope;
		// The measures are copied into a hash set, so availableMeasures returns them in that set's
		// iteration order rather than the caller's order.
		this.selectedMeasures = new HashSet<>(measures);
	}

	@Override
	public void forEachCell(final ICellProcedure procedure) {
		forEachCell(procedure, availableMeasures());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Filter the measures.
	 */
	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		// Requested measures outside the view are dropped while the caller's order is kept; for
		// example, a request for [a, x] on a view of {a, b} keeps only [a].
		final List<String> filteredMeasuresList = new ArrayList<>();
		for (final String selectedMeasure : selectedMeasures) {
			if (this.selectedMeasures.contains(selectedMeasure)) {
				filteredMeasuresList.add(selectedMeasure);
			}
		}

		// With no measure left there is nothing to report, so the bitmap is not walked.
		if (filteredMeasuresList.isEmpty()) {
			return;
		}

		final String[] filteredMeasures = filteredMeasuresList.toArray(new String[filteredMeasuresList.size()]);

		// A false return from this callback is passed back to forEachBit once the procedure asks
		// to stop.
		this.scopesFilter.forEachBit(aggregateId -> {
			final ILocation location = this.parent.getLocation(aggregateId);
			for (final String measure : filteredMeasures) {
				final Object selectedValue = this.parent.getCellValue(aggregateId, measure);
				// Null parent values are skipped, as in the parent's own cell iteration.
				if (selectedValue != null && !procedure.execute(location, measure, selectedValue)) {
					return false;
				}
			}
			return true;
		});
	}

	@Override
	public void forEachLocation(final IIndexProcedure procedure) {
		final String[] availableMeasures = availableMeasures();
		// Delegates to the batched walk, so only rows with at least one non-null value among the
		// selected measures reach the index procedure.
		forEachLocation((location, aggregateId, cellValues) -> procedure.execute(aggregateId), availableMeasures);
	}

	@Override
	public void forEachLocation(final ILocationProcedure procedure) {
		final String[] availableMeasures = availableMeasures();
		forEachLocation((location, aggregateId, cellValues) -> procedure.execute(location, aggregateId), availableMeasures);
	}

	@Override
	public void forEachLocation(final ICellSetProcedure procedure, String... measureSelection) {
		final String[] availableMeasures;
		// A null or empty selection means all measures of the view. An explicit selection is used
		// as given.
		if (measureSelection == null || measureSelection.length == 0) {
			availableMeasures = availableMeasures();
		} else {
			availableMeasures = measureSelection;
		}
		final IMatchProcedure sub = new IMatchProcedure() {
			// Rows are buffered so values can be read measure by measure for a whole block before
			// any callback runs. With 130 scoped rows, the 65th and 129th matches each flush 64
			// rows, and the final 2 rows are flushed by the sentinel.
			static final int BLOCK_SIZE = 64;
			int[] rows = new int[BLOCK_SIZE];
			Object[][] aggregates = new Object[BLOCK_SIZE][];
			int position = 0;

			@Override
			public boolean match(int aggregateId) {
				// Integer.MIN_VALUE is the end-of-stream sentinel sent after the bitmap walk, and
				// it flushes the partial block.
				if (aggregateId == Integer.MIN_VALUE) {
					// end of stream
					return flush();
				} else {

					// When the block is full it is flushed first, then the row is retried;
					// position is then zero, so the recursion ends after one step.
					if (position >= rows.length) {
						if (!flush()) return false;
						return match(aggregateId);
					} else {
						rows[position] = aggregateId;

						// Value arrays are allocated once per slot and reused by later blocks, so
						// a procedure must not keep the array it receives.
						if (aggregates[position] == null) {
							aggregates[position] = new Object[availableMeasures.length];
						}
						position++;
						return true;
					}
				}
			}

			public boolean flush() {
				// Position is reset before the callbacks run, so after a stop the closing sentinel
				// call finds an empty block and does nothing.
				final int currentPosition = this.position;
				this.position = 0;
				if (currentPosition > 0) {
					for (int m = 0; m < availableMeasures.length; m++) {
						for (int i = 0; i < currentPosition; i++) {
							final String measure = availableMeasures[m];
							aggregates[i][m] = parent.getCellValue(rows[i], measure);
						}
					}

					// A row whose selected values are all null is skipped. Otherwise the procedure
					// runs once with the full value array, and the inner loop then breaks.
					for (int i = 0; i < currentPosition; i++) {
						for (int m = 0; m < availableMeasures.length; m++) {
							if (aggregates[i][m] != null) {
								if (!procedure.execute(parent.getLocation(rows[i]), rows[i], aggregates[i])) {
									return false;
								} else {
									// execute procedure only once for a location
									break;
								}
							}
						}
					}
				}
				return true;
			}
		};
		this.scopesFilter.forEachBit(sub);
		sub.match(Integer.MIN_VALUE);
	}

	@Override
	public Set<ILocation> getLocations() {
		final Set<ILocation> locations = new HashSet<>();
		// Built on the batched walk, so locations whose selected values are all null are left out.
		forEachLocation((location, rowId) -> {
			locations.add(location);
			return true;
		});
		return locations;
	}

	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		final int aggregateId = this.parent.getRowId(location);
		if (aggregateId < 0) {
			return null;
		}
		return getCellValue(aggregateId, measure);
	}

	@Override
	public Object getCellValue(final int rowId, final String measure) {
		// Both the measure and the row must belong to the view; either test failing gives null
		// without touching the parent.
		if (!this.selectedMeasures.contains(measure)) {
			return null;
		}
		if (!this.scopesFilter.get(rowId)) {
			return null;
		}
		return this.parent.getCellValue(rowId, measure);
	}

	@Override
	public String[] availableMeasures() {
		return this.selectedMeasures.toArray(new String[this.selectedMeasures.size()]);
	}

	@Override
	public boolean isEmpty() {
		final AtomicBoolean mutableBoolean = new AtomicBoolean(true);
		// Stops at the first non-null cell, so the result is true only when no scoped row has a
		// non-null value for any selected measure.
		forEachCell((location, measure, value) -> {
			mutableBoolean.set(false);
			return false;
		});
		return mutableBoolean.get();
	}

	@Override
	public ILocation getLocation(int rowId) {
		if (!this.scopesFilter.get(rowId)) {
			return null;
		}
		return this.parent.getLocation(rowId);
	}

	@Override
	public int getRowId(ILocation location) {
		final int rowId = this.parent.getRowId(location);
		// A row that exists in the parent but is outside the bitmap is reported as -1, as an
		// absent location is.
		if (rowId == -1 || !this.scopesFilter.get(rowId)) {
			return -1;
		}
		return rowId;
	}

	@Override
	public int getRowIdUpperBound() {
		// Row ids are the parent's, so the parent's bound also limits the ids used here.
		return this.parent.getRowIdUpperBound();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		final String[] availableMeasures = availableMeasures();
		// Unlike the cell walks, every scoped row and every measure is printed, including null
		// values.
		this.scopesFilter.forEachBit(aggregateId -> {
			final ILocation loc = this.parent.getLocation(aggregateId);
			sb.append(loc + " ");
			for (int i = 0; i < availableMeasures.length; i++) {
				final String selectedMeasure = availableMeasures[i];
				final Object selectedValue = this.parent.getCellValue(aggregateId, selectedMeasure);
				sb.append(selectedMeasure + " = " + selectedValue + " , ");
			}
			sb.append("\n");
			return true;
		});

		return sb.toString();
	}

	/**
	 * @return the parent cellset.
	 */
	public ICellSet getParent() {
		return this.parent;
	}

	@Override
	public int getLocationCount() {
		final AtomicInteger count = new AtomicInteger();
		// Counts only the rows reported by the batched walk, that is, rows with at least one
		// non-null selected value.
		forEachLocation(index -> {
			count.incrementAndGet();
			return true;
		});
		return count.get();
	}

	@Override
	public int getHierarchyCount(int position) {
		// The position must be a scoped row id, because getLocation returns null otherwise and the
		// call is made on its result.
		return getLocation(position).getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return getLocation(position).getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
		return getLocation(position).getCoordinate(hierarchyIdx, levelIndex);
	}
}
