package com.ixdaro.tech.chunks.api.table;

/**
 * Interface giving writing capabilities to the associated {@link ITable}.
 * <p>
 * If you only want to write the default value you should use {@link ITableWithDefaultValueWriter}.
 * <p>
 * If you want to grow the array to add values out of its current limit you should use
 * {@link IWritableTable}.
 *
 */
public sealed interface ITableWriter permits ITableWithDefaultValueWriter, IWritableTable {

	/**
	 * Writes the {@link Object} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void write(int rowIdx, int columnIdx, Object value);

	/**
	 * Writes the primitive {@link Boolean} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void writeBoolean(int rowIdx, int columnIdx, boolean value);

	/**
	 * Writes the primitive {@link Integer} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void writeInt(int rowIdx, int columnIdx, int value);

	/**
	 * Writes the primitive {@link Long} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void writeLong(int rowIdx, int columnIdx, long value);

	/**
	 * Writes the primitive {@link Float} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void writeFloat(int rowIdx, int columnIdx, float value);

	/**
	 * Writes the primitive {@link Double} value into the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to write to.
	 * @param columnIdx
	 *            index of the column of the cell to write to.
	 * @param value
	 *            value to be written in the cell
	 */
	void writeDouble(int rowIdx, int columnIdx, double value);

}
