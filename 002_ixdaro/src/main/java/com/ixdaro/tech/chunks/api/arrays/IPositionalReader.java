package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Reads the values of a structure position by position: a column, a chunk, a record, a vector.
 */
public interface IPositionalReader {

	/**
	 * @param position the position to read
	 * @return whether the value at that position is null
	 */
	boolean isNull(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, boxed
	 */
	Object read(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, as an int
	 */
	int readInt(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, as a long
	 */
	long readLong(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, as a float
	 */
	float readFloat(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, as a double
	 */
	double readDouble(int position);

	/**
	 * @param position the position to read
	 * @return the value at that position, as a boolean
	 */
	boolean readBoolean(int position);

	/**
	 * @param position the position to read
	 * @return the vector at that position
	 */
	default IVector readVector(final int position) {
		return (IVector) read(position);
	}

}
