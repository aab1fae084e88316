package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;

/**
 * {@link ILocation} wrapping a location together with its cleansed version, its point location pattern,
 * its range coordinates and its standard point(s).
 *
 */
public class StandardScopeLocation implements ILocation {

	/** The wrapped location */
	protected final ILocation location;
	/** Flat and standard version of the location */
	protected final ILocation cleansedLoc;
	/** Pattern of the location, null if the location is not a range */
	protected final IPointLocationPattern pattern;
	/** The range coordinates of the pattern */
	protected final int[] rangeCoords;
	/** Standard point of a flat location, null otherwise */
	protected final int[] flatStandardPoint;
	/** Standard points of a non flat location, null otherwise */
	protected final int[][] nonFlatStandardPoint;


	/**
	 * Get the standard location from a regular location.
	 * If it is not a {@link StandardScopeLocation} already, a new {@link StandardScopeLocation} is built from the regular location.
	 *
	 * @param loc the regular location
	 * @param mapping mapping of the hierarchies
	 * @return a {@link StandardScopeLocation} or null
	 */
	public static final StandardScopeLocation asStandardScope(ILocation loc, IHierarchicalMapping mapping) {
		if(loc instanceof StandardScopeLocation) {
			return (StandardScopeLocation) loc;
		} else {
			return createStandardScopeLocation(loc, mapping);
		}
	}

	/**
	 * Create a {@link StandardScopeLocation} from a regular location.
	 *
	 * @param loc the regular location
	 * @param mapping mapping of the hierarchies
	 * @return a {@link StandardScopeLocation} or null if the location is a non flat range or empty range
	 */
	public static final StandardScopeLocation createStandardScopeLocation(ILocation loc, IHierarchicalMapping mapping) {
		// Cleansing runs first; the pattern, range coordinates and standard points are all derived
		// from the cleansed location, never from the raw one.
		final ILocation cleansedLoc = InternalLocationUtil.cleanseLocation(loc, mapping, true);

		final IPointLocationBuilder pattern;
		// Only ranges need a point location pattern; a point location goes straight to a single
		// standard point.
		if(loc.isRange()) {
			// create builder with flat coordinates to have a flat location pattern
			pattern = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getStandardCoordinateCount());
			// the pattern may be null for empty or non flat ranges
			if(pattern != null) {
				// Passing the builder as the pattern relies on IPointLocationBuilder being usable
				// as an IPointLocationPattern.
				return new StandardScopeLocation(loc, cleansedLoc, pattern, mapping);
			} else {
				// Null here means callers of asStandardScope must handle null for empty or
				// non-flat ranges.
				return null;
			}
		} else {
			return new StandardScopeLocation(loc, cleansedLoc, null, mapping);
		}
	}

	/**
	 * Create a {@link StandardScopeLocation} from a {@link IScopeLocation}.
	 *
	 * @param scope the scope location
	 * @param mapping mapping of the hierarchies
	 * @return a {@link StandardScopeLocation}
	 */
	public static final StandardScopeLocation createStandardFromScopeLocation(IScopeLocation scope, IHierarchicalMapping mapping) {
		// The scope's already cleansed location is cleansed again; an identical instance back
		// means nothing changed.
		final ILocation cleansedLoc = InternalLocationUtil.cleanseLocation(scope.getCleansedLocation(), mapping, true);

		final IPointLocationPattern pattern;
		// We can re-use the pattern if cleansing returned the same location
		if(cleansedLoc == scope.getCleansedLocation()) {
			// The check is by reference, so an equal but distinct location still rebuilds the
			// pattern.
			pattern = scope.getPointLocationPattern();
		} else {
			// if the pattern cannot be used, create a new one from the flat location
			pattern = new PointLocationBuilder(mapping, cleansedLoc);
		}
		// The wrapped location is the scope itself, not its cleansed location, so equality and
		// hashing follow the scope.
		return new StandardScopeLocation(scope.getScope(), cleansedLoc, pattern, mapping);
	}

	/**
	 * Constructor.
	 *
	 * @param location the raw location
	 * @param cleansedLocation flat and standard version of the location
	 * @param pattern pattern of the location
	 * @param mapping mapping of hierarchies
	 */
	public StandardScopeLocation(ILocation location, ILocation cleansedLocation, IPointLocationPattern pattern, IHierarchicalMapping mapping) {
		super();
		this.location = location;
		this.cleansedLoc = cleansedLocation;

		// With a pattern, exactly one of the flat and non-flat point fields is set; without one
		// the flat point is always set.
		if(pattern != null) {
			this.pattern = pattern;
			this.rangeCoords = pattern.getRangeCoordinates();
			// Flatness is tested on the cleansed location with the pattern's range coordinates; a
			// single collection coordinate forces the multi-point form.
			boolean locationIsFlat = this.isFlatLocation(cleansedLocation, this.rangeCoords, mapping);
			if(locationIsFlat) {
				// a flat location maps to a single standard point
				this.flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
				this.nonFlatStandardPoint = null;
			} else {
				this.flatStandardPoint = null;
				this.nonFlatStandardPoint = mapping.locationToStandardPoints(cleansedLocation);
			}
		} else {
			this.pattern = null;
			// An empty array rather than null, so callers can iterate range coordinates without a
			// null check.
			this.rangeCoords = new int[] {};
			// the flattening and standard conversion

			this.flatStandardPoint = mapping.locationToStandardPoint(cleansedLocation);
			this.nonFlatStandardPoint = null;
		}
	}

	/**
	 * Is the given location flat, i.e. all its range coordinates are only constituted of singleton elements.
	 *
	 * @param location      the location to check
	 * @param rangeCoords   the range coordinates of the location
	 * @param mapping       the hierarchical mapping
	 * @return <code>true</code> or <code>false</code>
	 */
	protected boolean isFlatLocation(ILocation location, final int[] rangeCoords, IHierarchicalMapping mapping) {
		final int numRangeCoords = rangeCoords.length;

		for (int rangeCoordIterator = 0; rangeCoordIterator < numRangeCoords; rangeCoordIterator++) {

			final int c = rangeCoords[rangeCoordIterator];
			// The minus 1 converts the mapping's hierarchy index to the location's hierarchy
			// index; for example a mapping index of 3 reads location hierarchy 2.
			final int h = mapping.getHierarchyIndex(c) - 1;
			final int l = mapping.getLevelIndex(c);

			final Object coordinate = location.getCoordinate(h, l);

			if (coordinate instanceof Collection<?>) {
				// There is at least a range on this coordinate, the whole box is not-flat
				return false;
			}
		}
		// No range coordinates at all also counts as flat.
		return true;
	}

	public ILocation getUnderlyingLocation() {
		return this.location;
	}

	public ILocation getCleansedLocation() {
		return this.cleansedLoc;
	}

	public IPointLocationPattern getPattern() {
		return this.pattern;
	}

	public int[] getRangeCoordinates() {
		return this.rangeCoords;
	}

	public int[] getFlatStandardPoint() {
		return this.flatStandardPoint;
	}

	public int[][] getNonFlatStandardPoint() {
		return this.nonFlatStandardPoint;
	}

	@Override
	public int getHierarchyCount() {
		return this.location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int hierarchyIndex) {
		return this.location.getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(int hierarchyIndex, int levelIndex) {
		return this.location.getCoordinate(hierarchyIndex, levelIndex);
	}

	@Override
	public Object[][] arrayCopy() {
		return this.location.arrayCopy();
	}

	@Override
	public boolean isRange() {
		return this.location.isRange();
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return this.location.createPattern(pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return this.location.createRangeCoordPattern();
	}

	@Override
	public int hashCode() {
		// Hash and equality are delegated to the wrapped location, so this wrapper can match its
		// raw location in hashed collections.
		return this.location.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		}else{
			// Equality is asymmetric: the raw location may not consider a StandardScopeLocation
			// equal to itself.
			return this.location.equals(other);
		}
	}

}
