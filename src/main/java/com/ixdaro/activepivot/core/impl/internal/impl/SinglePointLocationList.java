/*
 * Presents one scope location that has no range coordinates as a point list with exactly one
 * entry, at position 0. The constructor takes the scope's cleansed location, rejects it if it is a
 * range, and then builds an inner point view that reads back through the list's fields. Each
 * position-based query answers for position 0 and returns a null, -1 or 0 fallback for any other
 * position. Location matching and hashing use the cleansed location, while dictionarized
 * coordinates come from the raw scope's point array. All fields are final, and clone returns the
 * same instance.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListReductionFilterFactory;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

/**
 * Implementation of {@link IPointLocationList} that wraps around a single {@link IScopeLocation},
 * which does not contain ranges.
 *
 */
public class SinglePointLocationList implements IPointLocationList {

	/** The scope to wrap. */
	protected final IScopeLocation scope;

	/** The cleansed tuple */
	protected final ILocation cleansedScope;

	/** A representation of the scope as an IPointLocation. */
	protected final IPointLocation pointLocation;

	/**
	 * Default constructor.
	 *
	 * @param scope ScopeLocation, must not be a range location.
	 */
	public SinglePointLocationList(IScopeLocation scope) {

		// The range check runs on the cleansed location, the same object used by all later
		// matching and hashing; the scope field is assigned only once this check passes.
		this.cleansedScope = scope.getCleansedLocation();
		if (cleansedScope.isRange()) {
			throw new IllegalArgumentException("Cannot create a SinglePointLocationList with a range location : " + scope);
		}
		this.scope = scope;
		// Also asserts that the raw scope has no range coordinates; this is checked only when
		// assertions are enabled.
		assert this.scope.getRangeCoordinates().length == 0;
		// The point view keeps a reference to this list and reads both fields set above, so it is
		// created last.
		this.pointLocation = new SinglePointLocationListAsPointLocation(this);
	}

	@Override
	public boolean isCoordinateExpressed(final int mappingIdx) {
		final IHierarchicalMapping mapping = this.scope.getHierarchicalMapping();
		// The hierarchy index from the mapping is shifted down by one before the cleansed location
		// is indexed. For example, a mapping index for hierarchy 3, level 1 reads the depth of
		// hierarchy 2 and counts as expressed when that depth is at least 2.
		final int h = mapping.getHierarchyIndex(mappingIdx) - 1;
		final int l = mapping.getLevelIndex(mappingIdx);
		return this.cleansedScope.getLevelDepth(h) > l;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.scope.getHierarchicalMapping();
	}

	@Override
	public int getIndex(final ILocation location) {
		// The identity test skips equals for the same object; any location equal to the cleansed
		// one maps to the sole position 0, and everything else maps to -1.
		return this.cleansedScope == location || this.cleansedScope.equals(location) ? 0 : -1;
	}

	@Override
	public int mapLocation(final ILocation location) {
		// Uses the same rule as getIndex: position 0 on identity or equality with the cleansed
		// location, otherwise -1.
		return this.cleansedScope == location || this.cleansedScope.equals(location) ? 0 : -1;
	}


	@Override
	public long mapLocationInScope(final IPointLocationReader location, final int[] buffer) {
		// Matches when the reader lies under the cleansed location according to
		// LocationUtil.isSubLocation, giving 0 on a match and -1 otherwise; the buffer is not
		// read.
		final int mappedPosition = LocationUtil.isSubLocation(this.cleansedScope, location) ? 0 : -1;
		// The position is combined with a fixed flag value that sits in the upper 32 bits of the
		// returned long.
		return Bits.setFlags(mappedPosition, 4L << 32);
	}

	@Override
	public int[] createMappingBuffer() {
		// mapLocationInScope never reads its buffer, so a shared empty array is enough.
		return ArrayUtil.EMPTY_INT_ARRAY;
	}

	@Override
	public Object getCoordinate(final int position, final int hierarchyIndex, final int levelIndex) {
		// Only position 0 exists; any other position yields null rather than an exception.
		return position == 0 ? this.pointLocation.getCoordinate(hierarchyIndex, levelIndex) : null;
	}

	@Override
	public int getDictionarizedCoordinate(final int position, final int mappingIdx) {
		// Any position other than 0 yields -1.
		return position == 0 ? this.pointLocation.getDictionarizedCoordinate(mappingIdx) : -1;
	}

	@Override
	public int size() {
		// Fixed at 1, matching the single position 0 used by every other method.
		return 1;
	}

	@Override
	public void forEachPoint(final IPointProcedure procedure) {
		// The procedure runs exactly once, with the point view and position 0.
		procedure.execute(this.pointLocation, 0);
	}

	@Override
	public int computeHashCode(final int position) {
		// Position 0 hashes like the cleansed location, which is also what the point view's
		// hashCode returns.
		return position == 0 ? this.cleansedScope.hashCode() : 0;
	}

	@Override
	public SinglePointLocationList clone() {
		// All fields are final, so the same instance is shared instead of copied.
		return this;
	}

	@Override
	public IScopeLocation getScope() {
		return this.scope;
	}

	@Override
	public Object[][] arrayCopy(int i) {
		// The index argument is ignored; the copy always describes the single point.
		return cleansedScope.arrayCopy();
	}

	@Override
	public IPointLocationList expandScope(final IScopeLocation expandedScope) {
		// Builds a fresh list from the expanded scope; its constructor throws if that scope's
		// cleansed location is a range.
		return new SinglePointLocationList(expandedScope);
	}

	@Override
	public String toString() {
		return this.cleansedScope.toString();
	}

	@Override
	public IPointListReductionFilter createReductionFilter(final IScopeLocation reducedScope) {
		// The factory receives this list together with the reduced scope.
		return PointListReductionFilterFactory.newInstance(this, reducedScope);
	}

	/**
	 * Inner class to implement the {@link IPointLocation} view of its wrapping tuple.
	 *
	 */
	protected static class SinglePointLocationListAsPointLocation implements IPointLocation {

		/** Wrapping list. */
		protected final SinglePointLocationList singlePointList;

		@Override
		public IPointLocationPattern getPointLocationPattern() {
			// The pattern comes from the wrapped scope, not from the cleansed location.
			return this.singlePointList.getScope().getPointLocationPattern();
		}

		@Override
		public int[] getExpressedValues() {
			return null;
		}
		/**
		 * Default constructor.
		 *
		 * @param singlePointList The list to wrap.
		 */
		public SinglePointLocationListAsPointLocation(final SinglePointLocationList singlePointList) {
			this.singlePointList = singlePointList;
		}

		@Override
		public int getHierarchyCount() {
			return this.singlePointList.cleansedScope.getHierarchyCount();
		}

		@Override
		public int getLevelDepth(final int hierarchyIndex) {
			return this.singlePointList.cleansedScope.getLevelDepth(hierarchyIndex);
		}

		@Override
		public boolean isCoordinateExpressed(int mappingIdx) {
			final IHierarchicalMapping mapping = this.singlePointList.getHierarchicalMapping();
			final int h = mapping.getHierarchyIndex(mappingIdx) - 1;
			final int l = mapping.getLevelIndex(mappingIdx);
			// Uses the same rule as the outer isCoordinateExpressed: the hierarchy index is
			// shifted by one, and the coordinate is expressed when the depth exceeds the level.
			return this.singlePointList.cleansedScope.getLevelDepth(h) > l;
		}

		@Override
		public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
			return this.singlePointList.cleansedScope.getCoordinate(hierarchyIndex, levelIndex);
		}

		@Override
		public Object[][] arrayCopy() {
			return this.singlePointList.cleansedScope.arrayCopy();
		}

		@Override
		public boolean isRange() {
			return this.singlePointList.cleansedScope.isRange();
		}

		@Override
		public ILocationPattern createPattern(final boolean[][] keptCoordinates) {
			return this.singlePointList.cleansedScope.createPattern(keptCoordinates);
		}

		@Override
		public ILocationPattern createRangeCoordPattern() {
			return this.singlePointList.cleansedScope.createRangeCoordPattern();
		}

		@Override
		public int getDictionarizedCoordinate(final int mappingIdx) {
			// Reads the raw scope's point array, indexed directly by mapping index, whereas the
			// other reads go through the cleansed location.
			return this.singlePointList.scope.getPoint()[mappingIdx];
		}

		@Override
		public IPointLocation asImmutable() {
			// Nothing in the view can change, so it serves as its own immutable form.
			return this;
		}

		@Override
		public String toString() {
			return this.singlePointList.cleansedScope.toString();
		}

		@Override
		public int hashCode(){
			// Agrees with computeHashCode(0) and with the cleansed location's own hash.
			return this.singlePointList.cleansedScope.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			// Two views are equal when their lists' cleansed locations are the same object or are
			// equal.
			if (obj instanceof SinglePointLocationListAsPointLocation singlePointLocationListAsPointLocation) {
				final SinglePointLocationList other = singlePointLocationListAsPointLocation.singlePointList;
				return this.singlePointList.cleansedScope == other.cleansedScope
						|| this.singlePointList.cleansedScope.equals(other.cleansedScope);
			}
			else if (obj instanceof ILocation) {
				// Any other location is compared with the cleansed location through that
				// location's equals.
				return this.singlePointList.cleansedScope.equals(obj);
			}
			return false;
		}

	}

}
