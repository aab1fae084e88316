package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;

/**
 * A column of data in chunks. A column is responsible for allocating the chunks and supporting the
 * read operations on the values.
 *
 * @param <K> The type of elements of this column.
 */
public interface IColumn<K> extends IWritableArray {

	/**
	 * Narrows the inherited read to return the column's element type.
	 */
	@Override
	public K read(int row);

	/**
	 * Gets the total capacity of this column
	 *
	 * @return Total capacity
	 */
	public int getCapacity();

	/**
	 * Ensures capacity for at least targetCapacity. Allocates more capacity if necessary
	 *
	 * @param targetCapacity - Total target capacity
	 * @return Current capacity
	 */
	public int ensureCapacity(int targetCapacity);

	/**
	 * grow capacity for at least targetCapacity. Allocates more capacity exponentially if necessary
	 *
	 * @param targetCapacity - Total target capacity
	 * @return Current capacity
	 */
	public int growCapacity(int targetCapacity);
}
