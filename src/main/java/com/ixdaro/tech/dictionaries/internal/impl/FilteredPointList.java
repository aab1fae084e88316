package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

/**
 * A view of a point list keeping some coordinates of its points: the coordinate {@code c} of a
 * point of this list is the coordinate {@code mapping[c]} of the point at the same position in the
 * underlying list.
 */
public class FilteredPointList implements IPointList {

	private static final long serialVersionUID = 60100L;

	/** The points viewed. */
	protected final IPointList underlying;

	/** The index in the underlying points of each coordinate of this list. */
	protected final int[] mapping;

	/**
	 * @param underlying the points viewed
	 * @param mapping the index in the underlying points of each coordinate kept
	 */
	public FilteredPointList(final IPointList underlying, final int[] mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public int getColumnCount() {
		return this.mapping.length;
	}

	@Override
	public int readLength(final int position) {
		// Every point has the same length, the number of kept coordinates, whatever the length of
		// the underlying point.
		return this.mapping.length;
	}

	@Override
	public int readCoordinate(final int position, final int coordinateIndex) {
		// For example, with mapping [2,0] the coordinate 1 of this list is the coordinate 0 of the
		// underlying point.
		return this.underlying.readCoordinate(position, this.mapping[coordinateIndex]);
	}

	@Override
	public int[] readCoordinates(final int position) {
		final int[] coordinates = new int[this.mapping.length];
		transferCoordinates(position, coordinates);
		return coordinates;
	}

	@Override
	public IPoint readPoint(final int position) {
		return new Point(readCoordinates(position));
	}

	@Override
	public void transferCoordinates(final int position, final int[] destination) {
		for (int c = 0; c < this.mapping.length; c++) {
			destination[c] = readCoordinate(position, c);
		}
	}

	@Override
	public void transferCoordinates(final int position, final int[] coordinates, final int[] destination) {
		// Each requested index is in this list's numbering and goes through the mapping;
		// destination[i] gets the i-th requested coordinate.
		for (int i = 0; i < coordinates.length; i++) {
			destination[i] = readCoordinate(position, coordinates[i]);
		}
	}

	@Override
	public int readHashCode(final int position) {
		return PointHashing.hashCode(this, position);
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		if (coordinates.length != this.mapping.length) {
			return false;
		}
		for (int c = 0; c < this.mapping.length; c++) {
			if (coordinates[c] != readCoordinate(position, c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position, final int[] coordinates, final int[] scratchBuffer) {
		// The scratch buffer is not needed, since coordinates are read one by one.
		return equals(position, coordinates);
	}

	@Override
	public boolean equals(final int position, final int secondPosition, final int[] scratchBuffer) {
		// Only kept coordinates are compared, so two points that differ only in dropped
		// coordinates are equal here.
		for (int c = 0; c < this.mapping.length; c++) {
			if (readCoordinate(position, c) != readCoordinate(secondPosition, c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position, final int secondPosition, final int secondHash) {
		// secondHash must be this view's hash of secondPosition; a hash mismatch skips the
		// coordinate comparison.
		return readHashCode(position) == secondHash && equals(position, secondPosition, (int[]) null);
	}

}
