package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Arrays;
import java.util.Collection;

/**
 * Child location, where only local hierarchies are exposed. Local hierarchies can share ids with a
 * parent (global) scope.
 */
public class PartialExpandLocationWithParent implements ILocation {

	/** Global scope location. */
	protected final ILocation parentScope;
	/** Child location. */
	protected final ILocation childLocation;
	/**
	 * Mapping from parent to child hierarchy ids. A value of -1 means that this hierarchy was not
	 * captured by the partial provider.
	 */
	protected final int[] parentToChild;
	/** Hashcode. */
	protected final int hashCode;
	/** Whether this is a range (based on the coordinates of this location). */
	protected final boolean isRange;

	/**
	 * Constructor.
	 *
	 * @param parentScope   Parent location
	 * @param childLocation Child location
	 * @param parentToChild Mapping from parent to child hierarchy ids
	 */
	public PartialExpandLocationWithParent(
			ILocation parentScope,
			ILocation childLocation,
			final int[] parentToChild) {
		super();
		this.parentScope = parentScope;
		this.childLocation = childLocation;
		this.parentToChild = parentToChild;

		boolean newIsRange = false;
		int newHashCode = 0;
		// Hash and range flag are computed in one pass, so the parent and child locations must not
		// change after construction.
		for (int h = 0; h < getHierarchyCount(); h++) {
			for (int l = 0; l < getLevelDepth(h); l++) {
				final int coef = InternalLocationUtil.hashMix(h, l);
				final Object coordinate = getCoordinate(h, l);
				if (coordinate != null) {
					if (coordinate instanceof Collection<?>) {
						newIsRange = true;
					}
					newHashCode += coef * coordinate.hashCode();
				} else {
					// A null coordinate makes this location a range in the same way a collection
					// coordinate does.
					newIsRange = true;
					newHashCode += coef * 0xDEADBEEF;
				}
			}
		}
		this.hashCode = newHashCode;
		this.isRange = newIsRange;
	}

	@Override
	public Object[][] arrayCopy() {
		final int numHierarchies = this.getHierarchyCount();
		final Object[][] copy = new Object[numHierarchies][];
		for (int i = 0; i < numHierarchies; i++) {
			copy[i] = LocationUtil.copyPath(this, i);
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
		final int childHierIdx = parentToChild[hierarchyIndex + 1];

		if (childHierIdx != -1) {
			return childLocation.getCoordinate(childHierIdx - 1, levelIndex);
		}

		// Hierarchies not held by the partial provider take the parent scope's coordinate; a null
		// there is kept as a wildcard, so the location is treated as a range.
		return parentScope.getCoordinate(hierarchyIndex, levelIndex);
	}

	@Override
	public int getHierarchyCount() {
		return this.parentToChild.length - 1;
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		final int childHierIdx = parentToChild[hierarchyIndex + 1];

		if (childHierIdx != -1) {
			return childLocation.getLevelDepth(childHierIdx - 1);
		}

		// Depth for a hierarchy the partial provider does not hold follows the parent scope, not a
		// fixed single level.
		return parentScope.getLevelDepth(hierarchyIndex);
	}

	@Override
	public boolean isRange() {
		return this.isRange;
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

		if (obj instanceof PartialExpandLocationWithParent) {
			final PartialExpandLocationWithParent other = (PartialExpandLocationWithParent) obj;
			if (this.parentToChild == other.parentToChild
					|| Arrays.equals(this.parentToChild, other.parentToChild)) {
				// Both the parent scope and the child must match for the fast path; any other case
				// uses the generic comparison.
				if (this.parentScope.equals(other.parentScope)) {
					return this.childLocation == other.childLocation
							|| this.childLocation.equals(other.childLocation);
				}
			}
		}

		return InternalLocationUtil.equals(this, (ILocation) obj);
	}
}
