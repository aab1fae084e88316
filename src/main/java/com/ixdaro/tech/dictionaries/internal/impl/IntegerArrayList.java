/*
 * Exposes a fixed array of `int[]` points by index, with no deduplication and no hashing at insert
 * time. Each accessor indexes straight into the stored array, and `readHashCode` recomputes the
 * `PointHashing` hash on every call.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Point list backed by an array of {@code int[]} points.
 */
public class IntegerArrayList implements IPointList {

	/** Serial version UID. */
	private static final long serialVersionUID = -1879195596525029815L;

	/** The points. */
	protected final int[][] points;

	/**
	 * @param points the points.
	 */
	public IntegerArrayList(final int[][] points) {
		// `requireNonNull` returns the same reference, so the caller's array is kept as is, and
		// later changes to it show through this list.
		this.points = Objects.requireNonNull(points, "No points provided");
	}

	/**
	 * @param points the points.
	 */
	public IntegerArrayList(final List<int[]> points) {
		Objects.requireNonNull(points, "No points provided");
		this.points = new int[points.size()][];
		// The target array has exactly the list's size, so `toArray` fills it in place, in list
		// order.
		points.toArray(this.points);
	}

	@Override
	public int size() {
		return this.points.length;
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return this.points[pointPosition].length;
	}

	@Override
	public int getColumnCount() {
		throw new UnsupportedOperationException("Use readLength instead");
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		// Returns the stored array itself, so writes into the result change the list.
		return this.points[pointPosition];
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return this.points[pointPosition][coordinateIndex];
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		// Copies `coordinates.length` values from the last index down: the destination may be
		// shorter than the point, but a longer one throws.
		for (int c = coordinates.length - 1; c >= 0; c--) {
			coordinates[c] = this.points[pointPosition][c];
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			final int c = filter[i];
			coordinates[i] = this.points[pointPosition][c];
		}
	}

	@Override
	public int readHashCode(int pointPosition) {
		return PointHashing.hashCode(this.points[pointPosition]);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinateIndex) {
		return readCoordinate(position1, coordinateIndex) == readCoordinate(position2, coordinateIndex);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for (int i = 0; i < filter.length; i++) {
			final int c = filter[i];
			// Compares one filtered coordinate at a time and stops at the first difference; an
			// empty filter returns true.
			if (!equals(position1, position2, c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// `Arrays.equals` requires equal lengths as well as equal values.
		return Arrays.equals(this.points[position], coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		int[] point = this.points[position];
		for (int i = 0; i < filter.length; i++) {
			if (coordinates[i] != point[filter[i]]) {
				return false;
			}
		}
		return true;
	}
}
