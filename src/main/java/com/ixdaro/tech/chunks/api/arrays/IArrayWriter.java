package com.ixdaro.tech.chunks.api.arrays;

/**
 * Writes the values of a structure position by position: a column, a chunk, a record, a vector.
 * The additions read the current value when the writer is also a {@link IPositionalReader}; a
 * writer that cannot be read does not support them.
 */
public interface IArrayWriter {

	/**
	 * @param writer a writer
	 * @return the writer as a reader of the values it holds
	 * @throws UnsupportedOperationException when the writer cannot be read
	 */
	private static IPositionalReader reader(final IArrayWriter writer) {
		// The writer itself is returned as its reader, so additions read the same values they
		// overwrite.
		if (writer instanceof IPositionalReader reader) {
			return reader;
		}
		// Naming the concrete class tells which writer was asked to add.
		throw new UnsupportedOperationException(
				writer.getClass().getName() + " cannot read its values, so it cannot add to them.");
	}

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
	default void addInt(final int position, final int addedValue) {
		// The read happens before the write, so a writer that cannot be read throws before
		// anything changes. The int sum wraps on overflow: Integer.MAX_VALUE plus 1 writes
		// Integer.MIN_VALUE.
		writeInt(position, reader(this).readInt(position) + addedValue);
	}

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	default void addLong(final int position, final long addedValue) {
		// Like addInt, the long sum wraps on overflow instead of throwing.
		writeLong(position, reader(this).readLong(position) + addedValue);
	}

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	default void addFloat(final int position, final float addedValue) {
		writeFloat(position, reader(this).readFloat(position) + addedValue);
	}

	/**
	 * Adds a value to the one at a position.
	 *
	 * @param position the position to write
	 * @param addedValue the value to add
	 */
	default void addDouble(final int position, final double addedValue) {
		// A NaN at the position stays NaN whatever is added.
		writeDouble(position, reader(this).readDouble(position) + addedValue);
	}

}
