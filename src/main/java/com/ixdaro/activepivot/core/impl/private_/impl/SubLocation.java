/*
 * Holds a location as a pattern plus one expressed coordinate per pattern slot, and coordinates
 * outside the pattern come from the pattern's reference location. The constructor checks the
 * coordinate count, precomputes the hash code and range flag, and keeps the given array as is.
 * Equality compares slot arrays directly when the patterns match, and otherwise uses the generic
 * location comparison.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * Implementation of {@link ILocation}, optimized for sub locations.
 */
public class SubLocation extends AbstractSubLocation {

	private static final long serialVersionUID = 2014937376234634902L;

	protected final Object[] expressedCoordinates;

	protected final int hashCode;

	protected final boolean isRange;

	/**
	 * Constructor.
	 *
	 * @param locationPattern Pattern defining this location
	 * @param expressedCoordinates expressed coordinates that must match the atoms of the patterns (same size)
	 *
	 */
	public SubLocation(final ILocationPattern locationPattern, final Object[] expressedCoordinates) {
		super(locationPattern);

		// The hash starts from the pattern hash and adds, for each slot, a mix of its hierarchy
		// and level multiplied by the coordinate hash. A null slot uses a fixed constant in place
		// of the coordinate hash.
		int hashCode = locationPattern.hashCode();
		final int patternCount = locationPattern.getPatternCount();
		// The array is rejected when it is null or its length differs from the pattern count,
		// since index c is read as pattern slot c throughout the class.
		if ((null == expressedCoordinates) || (patternCount != expressedCoordinates.length)) {
			throw new IllegalArgumentException("Inadequate coordinates: " + Arrays.toString(expressedCoordinates) + " (pattern= " + locationPattern + ")");
		}
		// The location starts as a range when the pattern does not cover every range coordinate. A
		// null or collection coordinate in the loop below also makes it a range.
		boolean isRange = !locationPattern.coversAllRangeCoords();
		for (int c = 0; c < expressedCoordinates.length; c++) {
			final Object coordinate = expressedCoordinates[c];
			final int hier = locationPattern.getHierarchy(c);
			final int level = locationPattern.getLevel(c);
			if (coordinate != null) {
				hashCode += InternalLocationUtil.hashMix(hier, level) * coordinate.hashCode();
			} else {
				hashCode += InternalLocationUtil.hashMix(hier, level) * -559038737;
			}
			if (coordinate == null || coordinate instanceof Collection<?>) {
				// A wildcard or a collection of members makes the location a range
				isRange = true;
			}
		}
		this.expressedCoordinates = expressedCoordinates;
		this.hashCode = hashCode;
		this.isRange = isRange;
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] parentArray = this.locationPattern.arrayCopy();
		for (int i = 0; i < this.locationPattern.getPatternCount(); i++) {
			parentArray[this.locationPattern.getHierarchy(i)][this.locationPattern.getLevel(i)] = this.expressedCoordinates[i];
		}
		return parentArray;
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		final int rangeCoordPosition = this.locationPattern.getPatternIndex(hierarchyIdx, levelIndex);
		// An index of -1 means the level is not a pattern slot, so its value is read from the
		// pattern's reference location.
		if (rangeCoordPosition == -1) {
			return this.locationPattern.getReference().getCoordinate(hierarchyIdx, levelIndex);
		} else {
			return this.expressedCoordinates[rangeCoordPosition];
		}
	}

	@Override
	public boolean isRange() {
		return this.isRange;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (o instanceof SubLocation) {
			final SubLocation other = (SubLocation) o;
			// When the patterns differ, their slot arrays are not aligned, so the comparison falls
			// back to the generic coordinate-by-coordinate check.
			if (this.locationPattern != other.locationPattern && !this.locationPattern.equals(other.locationPattern)) {
				return InternalLocationUtil.equals(this, other);
			}
			// Slots are compared pairwise, and a null slot matches only a null slot.
			for (int c = 0; c < this.expressedCoordinates.length; c++) {
				final Object c1 = this.expressedCoordinates[c];
				final Object c2 = other.expressedCoordinates[c];
				if (c1 == null) {
					if (c2 != null) {
						return false;
					}
				} else if ((c1 != c2) && !c1.equals(c2)) {
					return false;
				}
			}
			return true;
		} else if (o instanceof ILocation) {
			return InternalLocationUtil.equals(this, (ILocation) o);
		} else {
			return false;
		}
	}

}
