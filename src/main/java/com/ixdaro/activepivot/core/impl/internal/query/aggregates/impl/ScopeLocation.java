/*
 * Wraps a query location with its cleansed form and the point coordinates that a hierarchical
 * mapping derives from it. A range location gets its point and range coordinates from a
 * PointLocationBuilder. A point location is turned directly into a point with no range
 * coordinates. Every ILocation query, hashCode, equals and toString go to the wrapped original
 * location, never to the cleansed one. createBuilder hands out a new point builder from whichever
 * form was kept.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

public class ScopeLocation implements IScopeLocation {

	/**
	 * Holds no location, mapping or builder. getPoint, getRangeCoordinates and createBuilder
	 * return null for it.
	 */
	public static final ScopeLocation NULL = new ScopeLocation(null, null, null, null);

	protected final IInternalHierarchicalMapping mapping;
	protected final ILocation location;
	protected final ILocation cleansedLoc;
	protected final int[] point;
	protected final IPointLocationBuilder builder;
	protected final int[] rangeCoordinates;

	/**
	 * Build a scope location from a location and a hierarchical mapping
	 * @param location the location
	 * @param mapping the hierarchical mapping
	 */
	public ScopeLocation(final ILocation location, final IHierarchicalMapping mapping) {
		// delegate to the constructor taking the cleansed location
		this(location, InternalLocationUtil.cleanseLocation(location, mapping, false), mapping);
	}

	public ScopeLocation(final ILocation location, final ILocation cleansedLoc, final IInternalHierarchicalMapping mapping, final IPointLocationBuilder builder) {
		this.mapping = mapping;
		this.location = location;
		this.cleansedLoc = cleansedLoc;
		this.builder = builder;
		// With no builder, point and rangeCoordinates are null, so createBuilder on such an
		// instance returns null.
		if (this.builder != null) {
			this.point = builder.getScopePoint();
			this.rangeCoordinates = builder.getRangeCoordinates();
		} else {
			this.point = null;
			this.rangeCoordinates = null;
		}
	}

	public ScopeLocation(final ILocation location, final ILocation cleansedLoc, final IHierarchicalMapping mapping) {
		// The cast fails with a ClassCastException if the mapping does not implement
		// IInternalHierarchicalMapping.
		this.mapping = (IInternalHierarchicalMapping) mapping;
		this.location = location;
		this.cleansedLoc = cleansedLoc;
		if (cleansedLoc.isRange()) {
			this.builder =
					PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getCoordinateCount());
			// The builder factory may return null, leaving point and range coordinates null too.
			if (this.builder != null) {
				this.point = this.builder.getScopePoint();
				this.rangeCoordinates = this.builder.getRangeCoordinates();
			} else {
				this.point = null;
				this.rangeCoordinates = null;
			}
		} else {
			this.point = mapping.locationToPoint(cleansedLoc);
			this.builder = null;
			// An empty array, not null, marks a point location as having no range coordinates.
			this.rangeCoordinates = new int[0];
		}
	}

	@Override
	public ILocation getScope() {
		return this.location;
	}

	@Override
	public ILocation getCleansedLocation() {
		return this.cleansedLoc;
	}

	@Override
	public int[] getPoint() {
		return this.point;
	}

	@Override
	public IPointLocationPattern getPointLocationPattern() {
		return this.builder;
	}

	@Override
	public IPointLocationBuilder createBuilder() {
		if (this.builder != null) {
			// A builder is preferred and copied through its own createBuilder, so the stored one
			// is not handed out.
			return this.builder.createBuilder();
		} else if (this.point != null) {
			// Used for point locations: the cleansed location's hash is passed in together with
			// the stored point and its empty range array.
			return new PointLocationBuilder(
					this.mapping,
					this.cleansedLoc,
					this.cleansedLoc.hashCode(),
					this.point,
					this.rangeCoordinates);
		} else {
			return null;
		}
	}

	@Override
	public int[] getRangeCoordinates() {
		return this.rangeCoordinates;
	}

	@Override
	public int getRangeCoordIndex(final int mappingIdx) {
		// A value v below 1 gives -v-2: -2 gives 0 and -3 gives 1, while any value of 1 or more
		// gives -1. Throws NullPointerException when point is null.
		final int val = this.point[mappingIdx];
		return val < 1
				? -val - 2
				: -1;
	}

	@Override
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.mapping;
	}

	@Override
	public int getHierarchyCount() {
		return this.location.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		return this.location.getLevelDepth(hierarchyIndex);
	}

	@Override
	public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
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
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return this.location.createPattern(pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return this.location.createRangeCoordPattern();
	}

	@Override
	public int hashCode() {
		// Hashing and equality use only the original location, so two instances built from equal
		// locations compare equal whatever their cleansed forms.
		return this.location.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		} else if (other == this) {
			return true;
		} else {
			// The other object is compared against the wrapped location, not against the other
			// object's own scope.
			return this.location.equals(other);
		}
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this.location);
	}

	public static IScopeLocation asScopeLocation(final ILocation location, final IHierarchicalMapping mapping) {
		// Reuses an existing scope location so the location is not cleansed a second time.
		return location instanceof IScopeLocation
				? (IScopeLocation) location
				: new ScopeLocation(location, mapping);
	}

	public static ILocation removeScope(final ILocation location) {
		// Unwraps to the original location. Any other ILocation is returned unchanged.
		return location instanceof IScopeLocation
				? ((IScopeLocation) location).getScope()
				: location;
	}

}
