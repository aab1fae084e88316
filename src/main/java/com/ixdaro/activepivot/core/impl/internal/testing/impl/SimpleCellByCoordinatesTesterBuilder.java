/*
 * Finds exactly one cell of a get-aggregates result by accumulated coordinates and an optional
 * measure, then runs value assertions on it. The coordinate and measure calls only record
 * criteria. Each assertion method calls getTester, which rescans every cell through findCell and
 * wraps the single match in a CellByCoordinatesTester carrying the delta given at construction.
 * Coordinates given by level name and by LevelIdentifier are kept in separate ordered maps, and
 * all of them must match. No match raises IllegalArgumentException and a second match raises
 * AssertionError.
 */
package com.ixdaro.activepivot.core.impl.internal.testing.impl;

import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester;
import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester.ICellByCoordinatesTesterBuilder;
import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester.ICellTester;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Simple implementation of {@link ICellByCoordinatesTesterBuilder}.
 *
 */
public class SimpleCellByCoordinatesTesterBuilder implements ICellSetTester.ICellByCoordinatesTesterBuilder {
  
	/** The tested cell set. */
	protected final GetAggregatesResultCellset aggregatesResultCellset;
	
	/** The coordinates. */
	protected final Map<String, Object> coordinates = new LinkedHashMap<>();
	
	/** The coordinates indexed by level identifiers. */
  protected final Map<LevelIdentifier, Object> coordinatesFromIdentifier = new LinkedHashMap<>();
	
	/** The delta used for approximate comparisons. */
	private final double delta;
	
	/** The measure. */
	protected String measure;
	
	public SimpleCellByCoordinatesTesterBuilder(final GetAggregatesResultCellset aggregatesResultCellset, final double delta) {
		this.aggregatesResultCellset = aggregatesResultCellset;
		this.delta = delta;
	}
	
	@Override
	public SimpleCellByCoordinatesTesterBuilder coordinate(final String level, final Object coordinate) {
		// Repeating a level name replaces its earlier coordinate, since map keys are unique.
		this.coordinates.put(level, coordinate);
		return this;
	}

  @Override
  public SimpleCellByCoordinatesTesterBuilder coordinate(LevelIdentifier level, Object coordinate) {
    this.coordinatesFromIdentifier.put(level, coordinate);
    return this;
  }

	@Override
	public SimpleCellByCoordinatesTesterBuilder measure(final String measure) {
		// While the measure is null, the measure criterion accepts every measure.
		this.measure = measure;
		return this;
	}

	private static boolean isLocationMatchingAllCoordinates(
			ILocation location,
			Map<String, Object> coordinatesFromLevelName,
			Map<LevelIdentifier, Object> coordinatesFromIdentifier,
			GetAggregatesResultCellset aggregatesResultCellset) {
		// Starts at the number of criteria and drops by one per match. Any mismatch returns false
		// at once, so with no criteria at all every location matches.
		int count = coordinatesFromLevelName.entrySet().size() + coordinatesFromIdentifier.entrySet().size();

		for (final Map.Entry<String, Object> e : coordinatesFromLevelName.entrySet()) {
			// Level names are resolved with getSingleLevelInfo on the result. The hierarchy
			// ordinal is reduced by one to index the location's hierarchies, while the level
			// ordinal is used as it is.
			final ILevelInfo lvl = aggregatesResultCellset.getSingleLevelInfo(e.getKey());
			final Object expectedCoordinate = e.getValue();
			final Object coordinate =
					location.getCoordinate(lvl.getHierarchyInfo().getOrdinal() - 1, lvl.getOrdinal());
			if (Objects.equals(coordinate, expectedCoordinate)) {
				count--;
			} else {
				return false;
			}
		}

		for (final Map.Entry<LevelIdentifier, Object> e : coordinatesFromIdentifier.entrySet()) {
			// Same check as above, with the level looked up by identifier instead of name.
			final ILevelInfo lvl = aggregatesResultCellset.getLevelInfo(e.getKey());
			final Object expectedCoordinate = e.getValue();
			final Object coordinate =
					location.getCoordinate(lvl.getHierarchyInfo().getOrdinal() - 1, lvl.getOrdinal());
			if (Objects.equals(coordinate, expectedCoordinate)) {
				count--;
			} else {
				return false;
			}
		}

		return count == 0;
	}

  private static boolean isMeasureMatched(String cellMeasure, String targetMeasure) {
		return targetMeasure == null || targetMeasure.equals(cellMeasure);
	}

	protected ICellTester getTester() {
		// Runs a full scan on every call, so each chained assertion searches again using the
		// criteria as they stand at that moment.
		final CellByCoordinatesTester tester = findCell(
				this.aggregatesResultCellset,
				this.coordinates,
        this.coordinatesFromIdentifier,
				this.measure
		);
		if (tester == null) {
			throw new IllegalArgumentException("No cell were found for the coordinates : " + this.coordinates + " and measure " + this.measure);
		}
		tester.withDelta(this.delta);
		return tester;
	}

	/**
	 * Returns a {@link CellByCoordinatesTester} of the only cell at the specified coordinates.
	 * @param result the {@link GetAggregatesResultCellset} to read from
	 * @param coordinatesFromLevelName the coordinates of the cell searched for
   * @param coordinatesFromIdentifier the coordinates of the cell searched for, expressed as a map from levels to values
	 * @param measureName the measure searched for
	 * @return a {@link CellByCoordinatesTester} on the only cell at the coordinates
	 */
	public static CellByCoordinatesTester findCell(
			final GetAggregatesResultCellset result,
			final Map<String, Object> coordinatesFromLevelName,
      final Map<LevelIdentifier, Object> coordinatesFromIdentifier,
			final String measureName) {
		final AtomicReference<ILocation> foundLocation = new AtomicReference<>(null);
		final AtomicReference<String> foundMeasure = new AtomicReference<>(null);
		final AtomicReference<Object> foundValue = new AtomicReference<>(null);
		
		// Matches are collected only so that a duplicate can list them in the error. The callback
		// always returns true, so the walk visits every cell unless a second match throws.
		final List<CellValue> matchCells = new ArrayList<>();
		result.underlying.forEachCell((location, measure, value) -> {
			if (isLocationMatchingAllCoordinates(location, coordinatesFromLevelName, coordinatesFromIdentifier, result)
					&& isMeasureMatched(measure, measureName)
			) {
				matchCells.add(new CellValue(location, value));
				if (foundLocation.get() != null) {
					throw new AssertionError(
							result.getOrigin()
									+ " has multiple cells whose location matching the requested coordinates "
									+ coordinatesFromLevelName
                  + ","
                  + coordinatesFromIdentifier
									+ ", it should have only one. Cells are:" + matchCells);
				}
				foundLocation.set(location);
				foundMeasure.set(measure);
				foundValue.set(value);
			}
			return true;
		});
		if (foundLocation.get() == null) {
			// No match yields null, which getTester turns into IllegalArgumentException.
			return null;
		}
		return new CellByCoordinatesTester(result, foundLocation.get(), foundMeasure.get(), foundValue.get());
	}
	
	@Override
	public ICellByCoordinatesTesterBuilder containing(Object expectedValue) {
		// Returns the builder rather than the cell tester, so further checks can be chained, and
		// each one locates the cell again.
		getTester().containing(expectedValue);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(final int... value) {
		getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(final long... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(final float... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingVector(final double... value) {
		this.getTester().containingVector(value);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingEmptyVector(final int contentType) {
		this.getTester().containingEmptyVector(contentType);
		return this;
	}

	@Override
	public ICellByCoordinatesTesterBuilder containingFormattedValue(String expectedValue) {
		// Formatted-value and empty-cell checks are not available on these results and always
		// throw UnsupportedOperationException.
		throw new UnsupportedOperationException(
				"Cell result from a GetAggregatesQuery does not have formatted value. Only MDX queries results do.");
	}

	@Override
	public ICellByCoordinatesTesterBuilder empty() {
		throw new UnsupportedOperationException(
				"Cell result from a GetAggregatesQuery does not contain empty cells. Only MDX queries results do."
		);
	}

	@Override
	public Object getValue() {
		// Fails in the same way as the assertions when the cell is missing or matched more than
		// once.
		return getTester().getValue();
	}

	/**
	 * The class used to store data of cell on {@link GetAggregatesResultCellset}.
	 * This class exists to have good reading tests error message.
	 *
	 */
	protected static class CellValue {
		/**
		 * The location of the cell.
		 */
		protected ILocation location;

		/**
		 * The value of the cell.
		 */
		protected Object value;

		/**
		 * Creates a cell containing a location and its value.
		 * @param location Location of the cell.
		 * @param value Value of the cell.
		 */
		public CellValue(ILocation location, Object value) {
			this.location = location;
			this.value = value;
		}

		@Override
		public String toString() {
			// Used when matchCells is concatenated into the duplicate-match error message.
			StringBuilder builder = new StringBuilder();
			builder.append(getClass().getSimpleName());
			builder.append(" [location=");
			builder.append(this.location);
			builder.append(", value=");
			builder.append(this.value);
			builder.append("]");
			return builder.toString();
		}
	}
	
}
