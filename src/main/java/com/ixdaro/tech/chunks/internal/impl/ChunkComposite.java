package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkSet;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Arrays;

/**
 * Chunk of the aggregation buffers of a user defined aggregation: each row is a buffer made of one
 * value per buffer type, held in one chunk per buffer type.
 *
 * <p>A row is read as an {@link IArrayReader} over its buffer, and written through a
 * {@link IInternalCompositeColumnCursor} moved on it. The vectors of a buffer are marked writable
 * only when the buffer owns them: a copied vector is shared, and gets replaced before it is
 * written.
 */
public class ChunkComposite extends AChunk<IArrayReader> implements IChunkComposite {

	private static final long serialVersionUID = 60000L;

	/** The types of the values of a buffer. */
	protected final int[] bufferTypes;

	/** The chunks of the values of the buffers, one column per buffer type. */
	protected final ChunkSet buffers;

	/** The number of rows. */
	protected final int size;

	/**
	 * Constructor.
	 *
	 * @param bufferTypes the types of the values of a buffer
	 * @param bufferFactories the factory of the chunk of each buffer type
	 * @param size the number of rows
	 */
	public ChunkComposite(final int[] bufferTypes, final IChunkFactory<?>[] bufferFactories, final int size) {
		this.bufferTypes = bufferTypes;
		this.buffers = new ChunkSet(bufferFactories, size, bufferTypes.length);
		this.size = size;
	}

	@Override
	public int capacity() {
		return this.size;
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	@Override
	public int getColumnCount() {
		return this.bufferTypes.length;
	}

	@Override
	public IArrayReader read(final int row) {
		final ITableCursor cursor = this.buffers.createCursor();
		cursor.moveToRow(row);
		return cursor;
	}

	@Override
	public boolean isNull(final int row) {
		// A buffer always exists: its values are those of its last reset.
		return false;
	}

	@Override
	public Object[] readRow(final int row) {
		final Object[] values = new Object[this.bufferTypes.length];
		for (int column = 0; column < values.length; ++column) {
			values[column] = this.buffers.read(row, column);
		}
		return values;
	}

	@Override
	public void copy(final int row, final IPositionalReader reader) {
		for (int column = 0; column < this.bufferTypes.length; ++column) {
			this.buffers.write(row, column, reader.read(column));
			if (Types.isOffHeapVector(this.bufferTypes[column])) {
				// The vector is shared with the copied buffer.
				this.buffers.writeBoolean(row, column, false);
			}
		}
	}

	@Override
	public void moveCursor(final IInternalCompositeColumnCursor cursor, final int row) {
		cursor.move(this.buffers, row);
	}

	@Override
	public boolean canCollectVectors() {
		return false;
	}

	@Override
	public void copyInto(final int row, final ICellWriter writeCell) {
		writeCell.write(read(row));
	}

	@Override
	public void writeFromCell(final int row, final IReadableCell cell) {
		copy(row, (IPositionalReader) cell.read());
	}

	@Override
	public void transfer(
			final IWritableTable destinationTable,
			final int columnOffset,
			final int[] transferMap,
			final int transferMapLength) {
		for (int i = 0; i < transferMapLength; ++i) {
			final int from = transferMap[i << 1];
			final int to = transferMap[(i << 1) + 1];
			destinationTable.write(to, columnOffset, read(from));
		}
	}

	@Override
	public void reset() {
		for (final IChunk<?> chunk : this.buffers.getChunks()) {
			chunk.reset();
		}
	}

	@Override
	public Runnable destroy() {
		return this.buffers.destroy();
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public IChunk<IArrayReader> compress(
			final IRowMapping mapping,
			final int[] transfertMapping,
			final int chunkSize,
			final IChunkFactory<IArrayReader> defaultUnderlyingChunkCreator) {
		// The buffers are written in place by the aggregation, they are not compressed.
		return this;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector collector) {
		return this.buffers.getMemoryStatistic(collector);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [bufferTypes=" + Arrays.toString(this.bufferTypes) + ", size=" + this.size + "]";
	}
}
