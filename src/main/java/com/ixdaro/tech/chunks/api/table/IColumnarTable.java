package com.ixdaro.tech.chunks.api.table;

import java.util.List;

/**
 * An {@link ITable} expending {@link IUnnamedColumnarTable} with column names.
 *
 */
public interface IColumnarTable extends IUnnamedColumnarTable {

	/**
	 * Returns the names of the columns.
	 *
	 * @return names of the columns.
	 */
	List<String> getColumnNames();

	/**
	 * Returns the index of the column corresponding to the given name or {@code -1} if this name
	 * does not correspond to any column.
	 *
	 * @param columnName
	 *            name of the column to find the index of.
	 * @return the index of the column or {@code -1} if it does not exist.
	 */
	int getColumnIndex(String columnName);
}
