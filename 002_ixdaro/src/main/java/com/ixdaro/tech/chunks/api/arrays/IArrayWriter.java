package com.ixdaro.tech.chunks.api.arrays;

/**
 * Writes the values of a structure position by position: a column, a chunk, a record, a vector.
 */
public interface IArrayWriter {

	/**
	 * Writes a value at a position.
	 *
	 * @param position the position to write
	 * @param value the value, boxed
	 */
	void write(int position, Object value);

	/**
	 * @param position the position to write
	 * @param value the value
	 */
	void writeBoolean(int position, boolean value);

	/**
	 * @param position the position to write
	 * @param value the value
	 */
	void writeInt(int position, int value);

	/**
	 * @param position the position to write
	 * @param value the value
	 */
	void writeLong(int position, long value);

	/**
	 * @param position the position to write
	 * @param value the value
	 */
	void writeFloat(int position, float value);

	/**
	 * @param position the position to write
	 * @param value the value
	 */
	void writeDouble(int position, double value);

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	void addInt(int position, int addedValue);

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	void addLong(int position, long addedValue);

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	void addFloat(int position, float addedValue);

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	void addDouble(int position, double addedValue);

}
