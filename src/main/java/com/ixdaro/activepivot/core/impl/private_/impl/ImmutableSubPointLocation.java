/*
 * A point location whose coordinates come from a private copy of the given array, with a hash
 * computed once and returned from then on.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.ASubPointLocation;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;

/**
 * Sub-location implementation.
 *
 */
public class ImmutableSubPointLocation extends ASubPointLocation implements IPointLocation {

	protected final int hashCode;

	public ImmutableSubPointLocation(PointLocationBuilder writer,
			int[] rangeCoordValues) {
		// The array is cloned, so later changes by the caller cannot alter the coordinates or make
		// the cached hash stale.
		super(writer, rangeCoordValues.clone());
		this.hashCode = computeHashCode();
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public IPointLocation asImmutable() {
		return this;
	}
}
