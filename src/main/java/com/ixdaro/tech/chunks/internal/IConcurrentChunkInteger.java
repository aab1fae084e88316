package com.ixdaro.tech.chunks.internal;

/**
 * {@link IChunkInteger} that supports concurrent reads/writes of the values.
 * 
 *
 */
public interface IConcurrentChunkInteger extends IChunkInteger {

	/**
	 * Writes a value at the given <code>row</code> position and introduce a volatile write from persisting the changes.
	 * 
	 * @param row
	 *            The row to write the value to.
	 * @param value
	 *            The <code>int</code> value to write.
	 */
	public void writeIntVolatile(final int row, final int value);

	/**
	 * @param row
	 *            The row to read.
	 * @return The value at the given <code>row</code> position using a volatile read to ensure that all changes to the array have been retrieved.
	 */
	public int readIntVolatile(final int row);

	/**
	 * Atomically sets the element at the specified <code>row</code> position to the <code>new value</code> if the current value == the <code>expected value</code>.
	 * 
	 * @param row
	 *            The row to update.
	 * @param expectedValue
	 *            The value to compare the actual value of the row with.
	 * @param newValue
	 *            The value to set if the current value is the expected one.
	 * @return <code>true</code> is <code>newValue</code> has been set, <code>false</code> otherwise.
	 */
	public boolean compareAndSet(final int row, final int expectedValue, final int newValue);

}
