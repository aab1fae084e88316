package com.ixdaro.tech.chunks.api.table;

import com.ixdaro.tech.chunks.api.arrays.IArray;

/**
 * Table made of columns with an unspecified type (either {@link ColumnarTable} or
 * {@link UnnamedColumnarTable}).
 *
 */
public interface IUnnamedColumnarTable extends ITable {

	/**
	 * Returns the {@link IArray} associated to the column at the given index.
	 *
	 * @param index
	 *            index of the column to get.
	 * @return the column.
	 */
	IArray getColumn(int index);
}
