package com.ixdaro.tech.dictionaries.internal.util;

import com.ixdaro.tech.dictionaries.internal.IPointList;

import java.util.Arrays;

/**
 * The hash code of the points (arrays of int coordinates), the same whichever way the point is
 * given: an array, the coordinates of an array chosen by a mapping, or a point of a point list.
 * The coordinates are combined as by {@link Arrays#hashCode(int[])}, then the bits are spread so
 * that the low bits, which choose the slot of a hash table, depend on all the coordinates.
 */
public final class PointHashing {

	private PointHashing() {}

	/**
	 * @param coordinates the coordinates of a point
	 * @return the hash code of the point
	 */
	public static int hashCode(final int[] coordinates) {
		// An empty point hashes from h = 1, so it does not hash like an all-zero point.
		int h = 1;
		for (final int coordinate : coordinates) {
			// This gives the same value as Arrays.hashCode before spreading. For example, {1, 2}
			// gives 31 * (31 * 1 + 1) + 2 = 994. Overflow wraps silently.
			h = 31 * h + coordinate;
		}
		return spread(h);
	}

	/**
	 * @param key an array of coordinates
	 * @param mapping the indices in the array of the coordinates of the point
	 * @return the hash code of the point made of {@code key[mapping[0]], key[mapping[1]], ...}
	 */
	public static int hashCode(final int[] key, final int[] mapping) {
		int h = 1;
		for (final int index : mapping) {
			// Each index in mapping must be in range for key, or ArrayIndexOutOfBoundsException is
			// thrown.
			h = 31 * h + key[index];
		}
		return spread(h);
	}

	/**
	 * @param points a point list
	 * @param position the position of a point in the list
	 * @return the hash code of that point
	 */
	public static int hashCode(final IPointList points, final int position) {
		final int length = points.readLength(position);
		int h = 1;
		for (int c = 0; c < length; c++) {
			h = 31 * h + points.readCoordinate(position, c);
		}
		return spread(h);
	}

	/**
	 * @param coordinates the coordinates of a point
	 * @return the point written as a list of coordinates
	 */
	public static String toString(final int[] coordinates) {
		return Arrays.toString(coordinates);
	}

	/**
	 * This matches AChristmasDictionary.regularizeHash step for step. An input of 0 stays 0.
	 */
	private static int spread(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

}
