package com.ixdaro.activepivot.core.intf.internal.bitmap;

import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;

/** A {@link IBitmapIndex} indexing the points of a point dictionary, as they are added to it. */
public interface IWritableBitmapIndex extends IBitmapIndex {

	/**
	 * Indexes the points of the dictionary that the index does not hold yet.
	 *
	 * @param points the point dictionary
	 */
	void append(ColumnarIntegerArrayDictionary points);

	/**
	 * Indexes the points of the dictionary at some positions.
	 *
	 * @param points the point dictionary
	 * @param from the first position indexed
	 * @param to the position after the last one indexed
	 */
	void append(ColumnarIntegerArrayDictionary points, int from, int to);

}
