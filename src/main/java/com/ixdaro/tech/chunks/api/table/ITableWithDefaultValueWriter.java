package com.ixdaro.tech.chunks.api.table;

/**
 * Interface only allowing to write the default value into a cell of the table.
 * <p>
 * The default value means 0 for every number, letter and value and false for every boolean.<br>
 * The growing process will put the default value into all new cells.
 *
 */
public non-sealed interface ITableWithDefaultValueWriter extends ITableWriter {

	/**
	 * Writes the default value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 */
	void writeDefault(int rowIdx, int columnIdx);
}
