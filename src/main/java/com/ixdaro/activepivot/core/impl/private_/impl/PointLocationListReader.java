package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;

/**
 * Mutable point location being backed by a given {@link IPointLocationList}.
 */
public class PointLocationListReader extends APointLocationListReader {
	
	/** Position in the underlying list. */
	protected int position;
	
	/** Whether the hash code has been computed and hasn't to be refreshed */
	protected volatile boolean hashCodeComputed = false;
	/** The computed hash code if any */
	protected int hashCode;

	/**
	 * Constructor.
	 * 
	 * @param points  the underlying points list.
	 */
	public PointLocationListReader(final IPointLocationList points) {
		this(points, 0);
	}

	/**
	 * Constructor with initial position.
	 * 
	 * @param points  the underlying points list.
	 * @param initialPosition initial position in the underlying list
	 */
	public PointLocationListReader(final IPointLocationList points, final int initialPosition) {
		super(points);
		this.position = initialPosition;
	}

	@Override
	public IPointLocationPattern getPointLocationPattern() {
		return this.points.getScope().getPointLocationPattern();
	}

	/**
	 * Clears the cached hash before moving, so the next hashCode() recomputes it for the new
	 * position.
	 */
	public void setPosition(int position) {
		this.hashCodeComputed = false;
		this.position = position;
	}
	
	@Override
	public int getPosition() {
		return this.position;
	}

	/**
	 * Shared with the immutable reader so both produce the same hash for the same list and
	 * position, keeping them consistent in hash-based collections.
	 */
	protected static int computeHashCode(final IPointLocationList pointList, final int position) {
		return pointList.computeHashCode(position);
	}
	
	@Override
	public int hashCode() {
		// NB no need for a synchronized block: if several threads compute the hashcode
		// at the same time, it is not an issue!
		if (!this.hashCodeComputed) {
			this.hashCode = computeHashCode(this.points, this.position);
			// Setting the volatile flag last publishes the hash written just above; concurrent
			// callers at most compute the same value twice.
			this.hashCodeComputed = true;
		}
		return this.hashCode;
	}

	/**
	 * This implementation returns a new {@link ImmutablePointLocationListReader}
	 * backed by the underlying list with the current position.
	 */
	@Override
	public IPointLocation asImmutable() {
		// Passes the current hash so the immutable copy does not recompute it; a later setPosition
		// on this reader does not affect the copy.
		return new ImmutablePointLocationListReader(this.points, this.position, hashCode());
	}
	
	/**
	 * Immutable point location backed by a given {@link IPointLocationList} at a fixed position.
	 */
	public static class ImmutablePointLocationListReader extends APointLocationListReader implements IPointLocation {

		/** Position in the underlying list. */
		protected final int position;
		/** The computed hash code if any */
		protected final int hashCode;

		/**
		 * Constructor with initial position.
		 * @param points  the underlying points list.
		 * @param position position in the underlying list
		 * @param hashCode pre-computed hash code
		 */
		public ImmutablePointLocationListReader(final IPointLocationList points, final int position, final int hashCode) {
			super(points);
			this.position = position;
			this.hashCode = hashCode;
		}

		/**
		 * Constructor with initial position.
		 * @param points  the underlying points list.
		 * @param position position in the underlying list
		 */
		public ImmutablePointLocationListReader(final IPointLocationList points, final int position) {
			// Computes the hash once at construction; afterwards hashCode() only returns the
			// stored value.
			this(points, position, PointLocationListReader.computeHashCode(points, position));
		}

		@Override
		public IPointLocationPattern getPointLocationPattern() {
			return this.points.getScope().getPointLocationPattern();
		}
		
		@Override
		public IPointLocation asImmutable() {
			return this;
		}

		@Override
		public int getPosition() {
			return this.position;
		}
		
		@Override
		public int hashCode() {
			return this.hashCode;
		}
		
	}
	
}
