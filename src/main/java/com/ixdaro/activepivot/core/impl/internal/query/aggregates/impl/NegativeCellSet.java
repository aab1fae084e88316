/*
 * Exposes, as a cell set, the points listed per measure as removal candidates for which the
 * wrapped positive cell set no longer holds a value. Each traversal walks the candidate map
 * measure by measure, expands range locations into single points, and keeps a point only when the
 * positive cell set has no row for it or a null value for that measure. Every value this set
 * reports is null, and the row-indexed and coordinate accessors throw
 * UnsupportedOperationException. getLocations and forEachLocation repeat the same selection, and
 * isEmpty and toString are built on forEachLocation.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSetProcedure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * It is used to retrieve cells corresponding to the points that are either deleted or updated in
 * the database during a {@link ICellSet} evaluation.
 */
public class NegativeCellSet implements ICellSet {

	private static final long serialVersionUID = 5929496999863938245L;

	/** The base query results. */
	protected final ICellSet positiveCellSet;

	/** The {@link ILocation}s candidate to deletion during the CellSetProcedure evaluation. */
	protected final Map<String, Set<ILocation>> removedPointCandidates;

	/**
	 * Constructor
	 *
	 * @param removedLocationCandidates The {@link #removedPointCandidates}.
	 * @param positiveCellSet           The base query results.
	 */
	public NegativeCellSet(
			final Map<String, Set<ILocation>> removedLocationCandidates,
			final ICellSet positiveCellSet
	) {
		// The candidate map is keyed by measure name and is kept by reference, so later changes to
		// it are seen by every traversal.
		this.removedPointCandidates = removedLocationCandidates;
		this.positiveCellSet = positiveCellSet;
	}

	@Override
	public String[] availableMeasures() {
		return this.positiveCellSet.availableMeasures();
	}

	@Override
	public void forEachCell(ICellProcedure procedure) {
		// Passes every measure of the positive cell set, so candidates stored under a measure name
		// it does not list are never visited.
		this.forEachCell(procedure, this.positiveCellSet.availableMeasures());
	}

	@Override
	public void forEachCell(final ICellProcedure procedure, final String... selectedMeasures) {
		final int n = selectedMeasures.length;
		for (int i = 0; i < n; i++) {
			final String measure = selectedMeasures[i];
			final Set<ILocation> candidates = this.removedPointCandidates.get(measure);
			if ((candidates != null) && !candidates.isEmpty()) {
				for (final ILocation location : candidates) {
					// A range candidate stands for several points, each checked on its own against
					// the positive cell set.
					if (location.isRange()) {
						final InternalLocationUtil.RangeLocationExpander expander = this.handleRangeLocation(location);
						while (expander.hasNext()) {
							final ILocation expandedSubLoc = expander.next();
							final int rowId = this.positiveCellSet.getRowId(expandedSubLoc);
							// A cell counts as removed when the positive set has no row for the
							// point (-1) or holds null for this measure; the procedure receives
							// null as the value, and a false return ends the whole traversal,
							// skipping any remaining measures.
							if (((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null))
									&& (!procedure.execute(expandedSubLoc, measure, null))) {
								return;
							}
						}
					} else {
						final int rowId = this.positiveCellSet.getRowId(location);
						if (((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null))
								&& (!procedure.execute(location, measure, null))) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void forEachLocation(final ILocationProcedure procedure) {
		// Tracks locations already reported, so a location that is a candidate for several
		// measures reaches the procedure once, with the row id of the first measure that qualified
		// it.
		final Set<ILocation> locations = new HashSet<>();
		final String[] availableMeasures = this.availableMeasures();
		final int n = availableMeasures.length;

		for (int i = 0; i < n; i++) {
			final String measure = availableMeasures[i];
			final Set<ILocation> candidates = this.removedPointCandidates.get(measure);
			if ((candidates != null) && !candidates.isEmpty()) {
				for (final ILocation location : candidates) {
					if (location.isRange()) {
						final InternalLocationUtil.RangeLocationExpander expander = this.handleRangeLocation(location);
						while (expander.hasNext()) {
							final ILocation expandedSubLoc = expander.next();
							if (!locations.contains(expandedSubLoc)) {
								final int rowId = this.positiveCellSet.getRowId(expandedSubLoc);
								if ((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null)) {
									// The row id handed over is -1 when the positive set has no
									// row for the point; on a false return the traversal stops
									// before the location is recorded.
									if (!procedure.execute(expandedSubLoc, rowId)) {
										return;
									}
									locations.add(expandedSubLoc);
								}
							}
						}
					} else if (!locations.contains(location)) {
						final int rowId = this.positiveCellSet.getRowId(location);
						if ((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null)) {
							if (!procedure.execute(location, rowId)) {
								return;
							}
							locations.add(location);
						}
					}
				}
			}
		}
	}

	@Override
	public void forEachLocation(final IIndexProcedure procedure) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removed cells carry no value, so lookups return null for any location and measure.
	 */
	@Override
	public Object getCellValue(final ILocation location, final String measure) {
		return null;
	}

	@Override
	public Object getCellValue(final int rowId, final String measure) {
		return null;
	}

	@Override
	public void forEachLocation(final ICellSetProcedure procedure, final String... columnMeasures) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<ILocation> getLocations() {
		// Applies the same per-measure selection and cross-measure deduplication as
		// forEachLocation, but collects every qualifying point into a new set instead of stopping
		// early.
		final Set<ILocation> locations = new HashSet<>();
		final String[] availableMeasures = this.availableMeasures();
		final int n = availableMeasures.length;

		for (int i = 0; i < n; i++) {
			final String measure = availableMeasures[i];
			final Set<ILocation> candidates = this.removedPointCandidates.get(measure);
			if ((candidates != null) && !candidates.isEmpty()) {
				for (final ILocation location : candidates) {
					if (location.isRange()) {
						final InternalLocationUtil.RangeLocationExpander expander = this.handleRangeLocation(location);
						while (expander.hasNext()) {
							final ILocation expandedSubLoc = expander.next();
							if (!locations.contains(expandedSubLoc)) {
								final int rowId = this.positiveCellSet.getRowId(expandedSubLoc);
								if ((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null)) {
									locations.add(expandedSubLoc);
								}
							}
						}
					} else if (!locations.contains(location)) {
						final int rowId = this.positiveCellSet.getRowId(location);
						if ((rowId == -1) || (this.positiveCellSet.getCellValue(rowId, measure) == null)) {
							locations.add(location);
						}
					}
				}
			}
		}
		return locations;
	}

	/**
	 * This set keeps no row index of its own, so row-based access is not supported.
	 */
	@Override
	public int getRowId(final ILocation location) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getRowIdUpperBound() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		// A one-element array lets the anonymous procedure write the flag; returning false on the
		// first location stops the traversal as soon as any removed point is found, so at most one
		// location is examined past the filter.
		final boolean[] isEmpty = { true };
		this.forEachLocation(new ILocationProcedure() {

			@Override
			public boolean execute(final ILocation location, final int rowId) {
				isEmpty[0] = false;
				return false;
			}
		});
		return isEmpty[0];
	}

	@Override
	public ILocation getLocation(final int rowId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLocationCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getHierarchyCount(final int locationPosition) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLevelDepth(final int locationPosition, final int hierarchyIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getCoordinate(final int locationPosition, final int hierarchyIndex, final int levelIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final String[] availableMeasures = this.availableMeasures();
		// Writes one line per reported location, followed by the available measures whose value at
		// that row of the positive set is null.
		this.forEachLocation(new ILocationProcedure() {

			@Override
			public boolean execute(final ILocation location, final int rowId) {
				sb.append(location + " ");
				for (int i = 0; i < availableMeasures.length; i++) {
					final String selectedMeasure = availableMeasures[i];
					if (NegativeCellSet.this.positiveCellSet.getCellValue(rowId, selectedMeasure) == null) {
						sb.append(selectedMeasure + " = null , ");
					}
				}
				sb.append("\n");
				return true;
			}
		});
		return sb.toString();
	}

	/**
	 * Extract a {@link InternalLocationUtil.RangeLocationExpander} of points from the {@link ILocation}.
	 *
	 * @param rangeLocation an {@link ILocation}.
	 * @return An expander of points candidate to change.
	 */
	protected InternalLocationUtil.RangeLocationExpander handleRangeLocation(final ILocation rangeLocation) {
		// A range containing a wildcard is rejected with an IxdaRoRuntimeException; only
		// wildcard-free ranges are turned into the expander of points that the traversals check
		// one by one.
		if (LocationUtil.hasWildcard(rangeLocation)) {
			throw new IxdaRoRuntimeException("Invalid removed point candidate {0}. Wilcards are not allowed",
					rangeLocation.toString());
		} else {
			return new InternalLocationUtil.RangeLocationExpander(rangeLocation);
		}
	}
}
