/*
 * Presents a location of a partial provider, which holds fewer hierarchies, with the parent's full
 * hierarchy layout. Each parent hierarchy is looked up in an offset mapping array. Mapped
 * hierarchies read the child location; unmapped ones act as a single level whose coordinate is
 * "AllMember". The hash code is fixed at construction, and equality has a fast path for views
 * sharing a mapping.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Arrays;

/**
 * Child location, where only local hierarchies are exposed.
 */
public class PartialExpandLocation implements ILocation {

	/** Underlying child location. */
	protected final ILocation childLocation;
	/**
	 * Mapping from parent to child hierarchy ids. A value of -1 means that this hierarchy was not
	 * captured by the partial provider.
	 */
	protected final int[] parentToChild;
	/** Hashcode. */
	protected final int hashCode;

	/**
	 * Constructor.
	 *
	 * @param childLocation Child location
	 * @param parentToChild Mapping from parent to child hierarchy ids
	 */
	public PartialExpandLocation(ILocation childLocation, final int[] parentToChild) {
		super();
		this.childLocation = childLocation;
		this.parentToChild = parentToChild;

		// The fields must be set before this loop because the getters it calls read them. Null
		// coordinates add a fixed constant so they still count in the sum.
		int newHashCode = 0;
		for (int h = 0; h < getHierarchyCount(); h++) {
			for (int l = 0; l < getLevelDepth(h); l++) {
				final int coef = InternalLocationUtil.hashMix(h, l);
				final Object coordinate = getCoordinate(h, l);
				if (coordinate != null) {
					newHashCode += coef * coordinate.hashCode();
				} else {
					newHashCode += coef * 0xDEADBEEF;
				}
			}
		}
		this.hashCode = newHashCode;
	}

	@Override
	public Object[][] arrayCopy() {
		final int numHierarchies = this.getHierarchyCount();
		final Object[][] copy = new Object[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			copy[h] = LocationUtil.copyPath(this, h);
		}
		return copy;
	}

	@Override
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
		// Both positions are shifted by one: parent hierarchy h is read from entry h + 1, and a
		// stored child index c means child hierarchy c - 1. With 2 and -1 at positions 1 and 2,
		// hierarchy 0 maps to child hierarchy 1 and hierarchy 1 is unmapped.
		final int childHierIdx = parentToChild[hierarchyIndex + 1];

		if (childHierIdx != -1) {
			return childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		} else if (hierarchyIndex < 0 || hierarchyIndex >= this.getHierarchyCount()) {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		} else if (levelIndex != 0) {
			throw new IllegalArgumentException("Illegal level index= "
					+ levelIndex
					+ " (only 0 is supported)");
		} else {
			return "AllMember";
		}
	}

	/**
	 * Entry 0 is skipped by the offset, so an array of length 3 gives two hierarchies.
	 */
	@Override
	public int getHierarchyCount() {
		return this.parentToChild.length - 1;
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		// Unmapped hierarchies have depth 1, matching the single "AllMember" level that
		// getCoordinate returns.
		final int childHierIdx = parentToChild[hierarchyIndex + 1];

		if (childHierIdx != -1) {
			return childLocation.getLevelDepth(childHierIdx - 1);
		} else if (hierarchyIndex < 0 || hierarchyIndex >= this.getHierarchyCount()) {
			throw new IllegalArgumentException("Illegal hierarchy index= " + hierarchyIndex);
		} else {
			return 1;
		}
	}

	@Override
	public boolean isRange() {
		// Range status comes from the child alone; unmapped hierarchies return a fixed member, not
		// null or a collection.
		return this.childLocation.isRange();
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this);
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof ILocation)) {
			return false;
		}

		// For two views with equal mappings, only the child locations are compared; otherwise the
		// check falls back to a coordinate-by-coordinate comparison.
		if (obj instanceof PartialExpandLocation) {
			final PartialExpandLocation other = (PartialExpandLocation) obj;
			if (this.parentToChild == other.parentToChild
					|| Arrays.equals(this.parentToChild, other.parentToChild)) {
				return this.childLocation == other.childLocation
						|| this.childLocation.equals(other.childLocation);
			}
		}

		return InternalLocationUtil.equals(this, (ILocation) obj);
	}
}
