package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubPointIntegerArrayIndex;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionaryWithHash;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArray;

import java.util.function.IntPredicate;

/**
 * {@link ISubPointIntegerArrayIndex} linking set of points as IntegerArrayDictionary to
 * index in master cube point structure.
 */
public class SubPointIntegerArrayDictionaryIndexFromList implements ISubPointIntegerArrayIndex {

	/** The sub indices */
	protected final SubPointIntegerArrayDictionaryIndex[] indexList;

	public SubPointIntegerArrayDictionaryIndexFromList(SubPointIntegerArrayDictionaryIndex[] indexList) {
		this.indexList = indexList;
	}

	@Override
	public void forEachMatchingPoints(int[] values, IntPredicate c) {
	    // Each sub index is walked in turn; a false result from the consumer only stops the
	    // current sub index, not the whole loop.
	    for (int i=0;i<this.indexList.length;i++) {
	        int next = this.indexList[i].subsetPoints.getPosition(values);
	        if (next < 0) {
	            continue;
	        }
	        next = this.indexList[i].startingIndices.getValue(next);
	        do {
	            if (!c.test(next)) {
	                break;
	            }
	            next = this.indexList[i].linkedIndices.getValue(next);
	        } while (next != Integer.MAX_VALUE);
	    }
	}

	/**
	 * Builds a sub point index of the entries of the designated indices of a
	 * {@link IFixedLengthIntegerArrayDictionary dictionary} that share the same values, restricted to
	 * the slice of points handled by one task.
	 *
	 * @param points the dictionary of points to consider
	 * @param indices the indices of the {@code points} coordinates to consider
	 * @param taskId the id of the task, selecting the slice of points
	 * @param tasksSize the number of points handled by each task
	 * @return the built index
	 */
	public static SubPointIntegerArrayDictionaryIndex buildSubIndex(
			final IFixedLengthIntegerArrayDictionary points,
			final int[] indices, int taskId, int tasksSize) {
		final int[] buffer = new int[indices.length];

		final int numPoints = points.size();

		final IntegerArrayDictionaryWithHash parameterPoints = new IntegerArrayDictionaryWithHash(buffer.length);
		final IWritableIntegerArray startingIndices = new IntegerArray(tasksSize, true);
		final IWritableIntegerArray linkedIndices = new IntegerArray(tasksSize, true);
		int size = 0;

		// Task k covers points k*tasksSize up to (k+1)*tasksSize-1, for example task 2 with size
		// 100 covers 200 to 299, stopping early at numPoints.
		for (int p = taskId * tasksSize,i=0; p < numPoints && i < tasksSize; p++,i++) {
		    // The shared dictionary is read under its monitor, so tasks building slices in
		    // parallel do not read it concurrently.
		    synchronized(points) {
		        points.transferCoordinates(p, indices, buffer);
		    }
		    final int pos = parameterPoints.map(buffer);
		    
            if (pos == size) {
		        // Stores global point ids, not ids relative to the slice, so consumers see master
		        // indices.
		        startingIndices.set(pos, p);
		        size++;
		    } else {
		        int row = startingIndices.getValue(pos);

				int v;
				while ((v = linkedIndices.getValue(row)) != Integer.MAX_VALUE) {
					row = v;
				}
				// linkedIndices is indexed by the global id p although sized tasksSize.
				linkedIndices.set(row, p);
			}
		}
		return new SubPointIntegerArrayDictionaryIndex(
				parameterPoints,
				startingIndices,
				linkedIndices);
	}

}
