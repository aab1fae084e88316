package com.ixdaro.tech.chunks.api.table;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * Interface for a table of data.
 * <p>
 * A table is composed of a fixed number of columns.<br>
 * This interface allows the user to read from the table.
 *
 */
public interface ITable {

	/**
	 * Returns the number of columns of this table.
	 *
	 * @return number of columns of this table.
	 */
	int getColumnCount();

	/**
	 * Returns {@code true} if the cell at the given position is null, {@code false} otherwise.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to check.
	 * @param columnIdx
	 *            index of the column of the cell to check.
	 * @return {@code true} if the cell is null, {@code false} otherwise.
	 */
	boolean isNull(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Object} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the {@link Object} read from the given cell
	 */
	Object read(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Boolean} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the primitive {@link Boolean boolean}.
	 */
	boolean readBoolean(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Integer} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the primitive {@link Integer int}.
	 */
	int readInt(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Long} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the primitive {@link Long long}.
	 */
	long readLong(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Float} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the primitive {@link Float float}.
	 */
	float readFloat(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link Double} present in the cell at the specified position.
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the primitive {@link Double double}.
	 */
	double readDouble(int rowIdx, int columnIdx);

	/**
	 * Reads the {@link IVector} present in the cell at the specified position.
	 * <p>
	 * Only make sense if the array is of {@link IVector} type
	 *
	 * @param rowIdx
	 *            index of the row of the cell to read from.
	 * @param columnIdx
	 *            index of the column of the cell to read from.
	 * @return the {@link IVector}.
	 */
	default IVector readVector(int rowIdx, int columnIdx) {
		// The cast throws ClassCastException when the cell holds something other than an IVector;
		// a null cell yields null rather than failing, since casting null always succeeds.
		// Implementations only need to provide read for this to work, but may override it to avoid
		// the generic Object path.
		return (IVector) read(rowIdx, columnIdx);
	}
}
