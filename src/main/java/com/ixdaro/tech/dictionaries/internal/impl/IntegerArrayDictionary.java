/*
 * Maps `int[]` points to dense positions through the `Dictionary` base class, hashing each key
 * with `PointHashing`. Every read and compare method first fetches the stored array with
 * `read(position)` and then indexes into it, so points of different lengths can sit side by side.
 * `mapWithFlags` and `clone` both build on `map`: the first tells new keys from existing ones by
 * comparing the result with the size before the call.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

import java.util.Arrays;

/**
 * Dictionary for {@code int[]} points.
 * <p>
 * This dictionary holds a standard {@link #keys} {@code int[][]} array to store all values.
 *
 * <pre>
 * keys = [
 *    [b1,b2,b3],
 *    [b1,b2,b3],
 *    ...,
 *    [b1,b2,b3]
 *  ]
 * </pre>
 *
 */
public class IntegerArrayDictionary extends Dictionary<int[]> implements IPointList, IWritableIntegerArrayDictionary {

	/** Serial version UID. */
	private static final long serialVersionUID = -1236277509L;

	/**
	 * Creates an empty dictionary.
	 */
	public IntegerArrayDictionary() {
		super();
	}

	/**
	 * Creates an empty dictionary with the given initial capacity.
	 *
	 * @param initialCapacity the initial capacity of the dictionary
	 */
	public IntegerArrayDictionary(final int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int hashCode(final int[] key) {
		return PointHashing.hashCode(key);
	}

	/**
	 * Returns the hash already cached in the point rather than hashing its coordinates again.
	 */
	protected int hashCode(Point point) {
		return point.cachedHashCode;
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(read(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		// Length is read per point because stored points need not share one length, which is also
		// why `getColumnCount` refuses to answer.
		return read(pointPosition).length;
	}

	@Override
	public int getColumnCount() {
		throw new UnsupportedOperationException("Use readLength instead");
	}

	@Override
	public int[] readCoordinates(int position) {
		return read(position);
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return read(pointPosition)[coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] array = read(pointPosition);
		// Copies `coordinates.length` values, so a shorter destination gets only a prefix of the
		// point, and a longer one throws.
		System.arraycopy(array, 0, coordinates, 0, coordinates.length);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final int[] array = read(pointPosition);
		for (int i = 0; i < filter.length; i++) {
			final int c = filter[i];
			coordinates[i] = array[c];
		}
	}

	@Override
	protected boolean equals(int[] buffer, int address) {
		// `Arrays.equals` also compares lengths, so a buffer that is a prefix of the stored point
		// does not match.
		return Arrays.equals(buffer, read(address));
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return read(position1)[coordinate] == read(position2)[coordinate];
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		final int[] point1 = read(position1);
		final int[] point2 = read(position2);
		for (final int c : filter) {
			if (point1[c] != point2[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		final int[] point = read(position);
		// The loop runs over the stored point's length: extra trailing values in `coordinates` are
		// ignored, and a shorter `coordinates` throws.
		for (int i = 0; i < point.length; i++) {
			if (coordinates[i] != point[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		final int[] point = read(position);
		for (int i = 0; i < filter.length; i++) {
			if (coordinates[i] != point[filter[i]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public long mapWithFlags(int[] array) {
		// Size is taken before mapping: a result equal to it means `map` appended the key at the
		// next free position, so it gets the new-element flag; any other result gets the
		// existing-element flag.
		int currentSize = size();
		long retVal = map(array);
		if (retVal == currentSize) {
			//new element
			retVal = Bits.setFlags(retVal, 8589934592L);
		} else {
			//existing element
			retVal = Bits.setFlags(retVal, 17179869184L);
		}
		return retVal;
	}

	public long getMemoryFootprint() {
		// Estimated bytes: fixed object overhead, 8 per reference in `keys`, then for each stored
		// point 20 plus 4 per int, so a 3-int point adds 32.
		long result = 16L;
		result += 32L;

		//keys
		result += keys.length * 8L;//size of underlying array

		long rawKeysPointLength = 0;

		int size = size();
		for (int p = 0; p < size; p++) {
			rawKeysPointLength += 20L + 4L * read(p).length;
		}
		result += rawKeysPointLength;

		//hashTable
		result += 4L * hashTable.length();

		//hashes
		result += 4L * hashes.length;

		return result;
	}

	@Override
	public IntegerArrayDictionary deepCopy() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a clone of this dictionary filtered by the given selection.
	 * @param selection the selection of the positions to keep
	 *
	 * @return the filtered clone
	 */
	public IntegerArrayDictionary clone(IPositionalReader selection) {
		// The clone is sized for every point, even if the selection keeps fewer.
		final int sizeBefore = size();
		final IntegerArrayDictionary clone = new IntegerArrayDictionary(sizeBefore);
		for (int p = 0; p < sizeBefore; p++) {
			// The selection is read by original position, and kept points are mapped in ascending
			// order, so they are renumbered densely from 0 in the clone.
			if (selection.readBoolean(p)) {
				clone.map(this.read(p));
			}
		}

		return clone;
	}
}
