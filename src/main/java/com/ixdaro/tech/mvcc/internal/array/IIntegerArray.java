package com.ixdaro.tech.mvcc.internal.array;

/**
 * A readable array of integers, where the cells that hold nothing read as the empty value.
 */
public interface IIntegerArray {

	/**
	 * @param index the index to read
	 * @return the value at the index, or the empty value
	 */
	int getValue(int index);

	/**
	 * Reads the values at several indexes.
	 *
	 * @param indexes the indexes to read
	 * @param values the buffer receiving the values
	 * @param numIndexes the number of indexes to read
	 */
	void transferValues(int[] indexes, int[] values, int numIndexes);

	/** @return the size of the array: the cells at or after it are empty. */
	int size();

	/** @return the value of an empty cell. */
	int getEmptyValue();

}
