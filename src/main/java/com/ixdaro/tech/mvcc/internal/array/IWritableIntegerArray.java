package com.ixdaro.tech.mvcc.internal.array;

/**
 * An array of integers that can be written.
 */
public interface IWritableIntegerArray extends IIntegerArray {

	/**
	 * Writes a value.
	 *
	 * @param index the index to write
	 * @param value the value
	 */
	void set(int index, int value);

}
