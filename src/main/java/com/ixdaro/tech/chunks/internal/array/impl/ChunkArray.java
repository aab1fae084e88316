package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.IChunk;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link IColumnarTable} of several columns. The order of the columns is fixed at construction
 * time.
 *
 * @see IChunk
 */
public class ChunkArray implements IColumnarTable {

	/** The columns. */
	protected final IChunk<?>[] chunks;
	/** The column names. */
	protected final String[] columnNames;
	/** The column index. */
	protected final TObjectIntMap<String> columnIndex;

	/**
	 * Creates an array with a single column.
	 *
	 * @param chunk The column to wrap
	 * @param name The name of the column
	 * @return The instance, never <code>null</code>
	 */
	public static ChunkArray singleColumn(final IChunk<?> chunk, final String name) {
		return new ChunkArray(new IChunk<?>[] { chunk }, new String[] { name });
	}

	/**
	 * Constructor.
	 *
	 * @param chunks The columns. The order is significant.
	 * @param chunkNames The name of each column. The order is significant.
	 */
	public ChunkArray(final IChunk<?>[] chunks, final String[] chunkNames) {
		if (chunks.length != chunkNames.length) {
			throw new IllegalArgumentException(Arrays.toString(chunks)
					+ " do not have "
					+ "the same count than "
					+ Arrays.toString(chunkNames));
		}
		// Uses -1 as the no-entry value, so getColumnIndex returns -1 for an unknown name.
		columnIndex = new TObjectIntHashMap<>(chunkNames.length, 0.5f, -1);
		for (int c = 0; c < chunkNames.length; c++) {
			// put returns the previous index for the name, or -1 if there was none, so anything
			// else means the name repeats.
			final int previousIndex = columnIndex.put(chunkNames[c], c);
			if (previousIndex != columnIndex.getNoEntryValue()) {
				throw new IllegalArgumentException("Duplicate column violation: " + chunkNames[c]);
			}
		}
		// Both arrays are kept without copying and must stay in step. Column i is named
		// columnNames[i].
		this.chunks = chunks;
		this.columnNames = chunkNames;
	}

	@Override
	public int getColumnCount() {
		return chunks.length;
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// The column index is not range-checked here. An unknown index throws
		// ArrayIndexOutOfBoundsException.
		return chunks[column].isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return chunks[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return chunks[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return chunks[column].readFloat(row);
	}

	/**
	 * Returns the chunk stored at the given column position.
	 */
	@Override
	public IArray getColumn(int column) {
		return chunks[column];
	}

	@Override
	public List<String> getColumnNames() {
		// The list is a fixed-size view backed by columnNames; set on it writes through.
		return Arrays.asList(columnNames);
	}

	@Override
	public int getColumnIndex(String columnName) {
		return columnIndex.get(columnName);
	}
}
