package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.tech.chunks.internal.chunkset.impl.AColumnStore;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import java.util.function.IntPredicate;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * The rows of a table, in columns of chunks, holding the plain values of the fields.
 *
 * <p>Rows are only appended, never overwritten nor freed: a new value of a record is a new row,
 * and each {@link TableVersion} tells which rows it holds. A reader of an older version therefore
 * keeps reading its rows while newer versions are written.
 */
class TableStore extends AColumnStore {

	private static final long serialVersionUID = 1L;

	/** The number of rows in a chunk. */
	static final int CHUNK_SIZE = 1024;

	/** The table whose rows are stored: its fields are the columns. */
	final DataTable table;

	/** The types of the columns. */
	private final int[] types;

	/** The number of rows written. */
	private volatile int size;

	/**
	 * Creates an empty store for the rows of a table.
	 *
	 * @param table the table
	 */
	TableStore(final DataTable table) {
		// Rows are grouped in chunks of CHUNK_SIZE (1024) rows.
		super(CHUNK_SIZE, true);
		this.table = table;
		// Undictionarized types, so the columns hold plain values. Column c is field c in the
		// order of getFields.
		this.types = table.getFields().stream().mapToInt(f -> f.getType().getUndictionarizedDataType()).toArray();
	}

	/**
	 * @return the number of rows written
	 */
	int size() {
		return this.size;
	}

	/**
	 * Appends a row. Only one writer appends at a time (the transaction of the database).
	 *
	 * @param values the values of the fields, in the order of the columns
	 * @return the row
	 */
	synchronized int append(final Object[] values) {
		// The values are written before size is raised. Since size is volatile, a reader that sees
		// the new size also sees the row.
		final int row = this.size;
		// Grows the chunks before the first write to the new row.
		ensureCapacity(row + 1);
		for (int c = 0; c < values.length; c++) {
			write(row, c, values[c]);
		}
		this.size = row + 1;
		return row;
	}

	/**
	 * Reads the values of a row.
	 *
	 * @param row the row
	 * @return the values of the fields
	 */
	Object[] readRow(final int row) {
		// One value per column, in the order of the fields of the table.
		final Object[] values = new Object[this.types.length];
		for (int c = 0; c < values.length; c++) {
			values[c] = read(row, c);
		}
		return values;
	}

	@Override
	public int getColumnCount() {
		return this.types.length;
	}

	@Override
	protected String getColumnName(final int columnIndex) {
		return this.table.getFields().get(columnIndex).getName();
	}

	@Override
	protected ChunkSet allocateChunkSet() {
		return new ChunkSet(createChunkFactories(), getChunkSize(), this.types.length);
	}

	@Override
	protected IChunkFactory<?>[] createChunkFactories() {
		final IChunkFactory<?>[] factories = new IChunkFactory<?>[this.types.length];
		for (int c = 0; c < factories.length; c++) {
			final int type = this.types[c];
			// Each column gets a factory making chunks of its own type.
			factories[c] = new ChunkFactory<>(
					true,
					null,
					(allocator, settings, chunkSize) -> ChunkSet.createChunk(type, chunkSize, null, true, false));
		}
		return factories;
	}

	@Override
	protected Runnable onDestroyCallback(final int chunkId) {
		// Chunks are never destroyed (rows are never freed), so nothing hangs on a destroyed chunk.
		return () -> {};
	}

	@Override
	protected TIntList getOffHeapVectorFields() {
		// The chunks are on heap.
		return new TIntArrayList(0);
	}

	@Override
	protected IntPredicate freeRowPredicate(final int chunkId) {
		// No row is ever freed: older versions may still read any of them.
		return row -> false;
	}
}
