package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.ASubPointLocation;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;

/**
 * Mutable version of sub point location.
 */
public class MutableSubPointLocation extends ASubPointLocation {

	/** Whether the hash code has been computed and mustn't be refreshed */
	protected volatile boolean hashCodeComputed = false;
	/** The computed hash code if any */
	protected int hashCode;

	/**
	 * Builder for sub point locations
	 *
	 * @param builder the writer
	 */
	public MutableSubPointLocation(final PointLocationBuilder builder) {
		// The range coordinate values come from the same builder, so this location reflects
		// whatever the builder currently holds.
		super(builder, builder.getRangeCoordValues());
	}

	/**
	 * Must be called whenever the builder's coordinates change, otherwise hashCode() keeps
	 * returning the value of the previous location.
	 */
	public void resetLocation() {
		this.hashCodeComputed = false;
	}

	/**
	 * This implementation returns a new location based on the mutable writer and the range coordinate
	 * values array.
	 */
	@Override
	public IPointLocation asImmutable() {
		// Freezes the current contents into a separate object so later builder writes do not
		// affect it.
		return new ImmutableSubPointLocation(this.builder, this.rangeCoordValues);
	}

	@Override
	public int hashCode() {
		// NB no need for a synchronized block: if several threads compute the hashcode
		// at the same time, it is not an issue!
		if (!this.hashCodeComputed) {
			this.hashCode = this.computeHashCode();
			// The flag is set after the value is written, so a thread that sees the volatile flag
			// as true also sees the stored hash.
			this.hashCodeComputed = true;
		}
		return this.hashCode;
	}
}
