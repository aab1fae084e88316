package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Reads the values of a structure position by position: a column, a chunk, a record, a vector.
 * The typed reads convert the boxed value by default.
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
	default int readInt(final int position) {
		// Any boxed Number is accepted and narrowed, so a stored long or double is truncated
		// rather than rejected. A null value throws NullPointerException and a non-number throws
		// ClassCastException.
		return ((Number) read(position)).intValue();
	}

	/**
	 * @param position the position to read
	 * @return the value at that position, as a long
	 */
	default long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	/**
	 * @param position the position to read
	 * @return the value at that position, as a float
	 */
	default float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	/**
	 * @param position the position to read
	 * @return the value at that position, as a double
	 */
	default double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	/**
	 * @param position the position to read
	 * @return the value at that position, as a boolean
	 */
	default boolean readBoolean(final int position) {
		// Only a Boolean passes the cast. A null value fails on unboxing.
		return (Boolean) read(position);
	}

	/**
	 * @param position the position to read
	 * @return the vector at that position
	 */
	default IVector readVector(final int position) {
		// Unlike the primitive reads, a null value comes back as null.
		return (IVector) read(position);
	}

}
