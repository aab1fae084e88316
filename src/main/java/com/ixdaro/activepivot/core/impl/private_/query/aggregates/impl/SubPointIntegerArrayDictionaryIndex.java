package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubPointIntegerArrayIndex;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArray;

import java.util.function.IntPredicate;

/**
 * {@link ISubPointIntegerArrayIndex} linking set of points as IntegerArrayDictionary to
 * index in master cube point structure.
 */
public class SubPointIntegerArrayDictionaryIndex implements ISubPointIntegerArrayIndex {

	/**
	 * Initial capacity of the index arrays: 65536 entries.
	 */
	public static final int DEFAULT_SIZE = 1 << 16;

	/** Key to index in array */
	protected final IFixedLengthIntegerArrayDictionary subsetPoints;
	/**
	 * For each distinct sub-point position, the first master point having those coordinates.
	 */
	protected final IIntegerArray startingIndices;
	/**
	 * For each master point, the next master point with the same sub-point; Integer.MAX_VALUE ends
	 * the chain.
	 */
	protected final IIntegerArray linkedIndices;

	SubPointIntegerArrayDictionaryIndex(
			final IFixedLengthIntegerArrayDictionary subsetPoints,
			final IIntegerArray startingIndices,
			final IIntegerArray linkedIndices) {
		this.subsetPoints = subsetPoints;
		this.startingIndices = startingIndices;
		this.linkedIndices = linkedIndices;
	}

	@Override
	public void forEachMatchingPoints(int[] values, IntPredicate c) {
		// A negative position means no master point has these coordinates, so the consumer is
		// never called.
		int next = this.subsetPoints.getPosition(values);
		if (next < 0) {
			return;
		}
		next = this.startingIndices.getValue(next);
		do {
			// A false result from the consumer stops the walk early.
			if (!c.test(next)) {
				return;
			}
			next = this.linkedIndices.getValue(next);
		} while (next != Integer.MAX_VALUE);
	}

	/**
	 * Builds a sub point index of the entries of the designated indices of a
	 * {@link IFixedLengthIntegerArrayDictionary dictionary} that share the same values.
	 *
	 * @param points the dictionary of points to consider
	 * @param indices the indices of the {@code points} coordinates to consider
	 * @return the built index
	 */
	public static SubPointIntegerArrayDictionaryIndex buildIndex(
			final IFixedLengthIntegerArrayDictionary points,
			final int[] indices) {
		final int[] buffer = new int[indices.length];

		final int numPoints = points.size();

		final IntegerArrayDictionaryWithHash parameterPoints = new IntegerArrayDictionaryWithHash(buffer.length);
		final IWritableIntegerArray startingIndices = new IntegerArray(DEFAULT_SIZE, true);
		final IWritableIntegerArray linkedIndices = new IntegerArray(DEFAULT_SIZE, true);
		int size = 0;

		for (int p = 0; p < numPoints; p++) {
			points.transferCoordinates(p, indices, buffer);

			final int pos = parameterPoints.map(buffer);
			// The dictionary hands out positions in order, so a position equal to the current
			// count means the sub-point is new.
			if (pos == size) {
				startingIndices.set(pos, p);
				size++;
			} else {
				int row = startingIndices.getValue(pos);

				int v;
				// Walks to the tail of the chain so points stay in ascending order; each append
				// costs the chain length.
				while ((v = linkedIndices.getValue(row)) != Integer.MAX_VALUE) {
					row = v;
				}
				linkedIndices.set(row, p);
			}
		}
		return new SubPointIntegerArrayDictionaryIndex(
				parameterPoints,
				startingIndices,
				linkedIndices);
	}

}
