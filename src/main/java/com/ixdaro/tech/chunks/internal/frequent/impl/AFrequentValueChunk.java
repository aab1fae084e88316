package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.frequent.IFrequentValueChunk;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;

import java.util.Objects;

/**
 * Base of the chunks compressed around their most frequent value.
 *
 * <p>Only the rows whose value differs from the frequent value are stored, in the underlying
 * chunk; the mapping gives the row of the underlying chunk of each of them. Every row that the
 * mapping does not hold has the frequent value, which is null for the chunks where null is the
 * most frequent value.
 *
 * @param <K> the type of the values of the chunk
 */
public abstract class AFrequentValueChunk<K> extends AChunk<K> implements IFrequentValueChunk<K> {

	private static final long serialVersionUID = 60100L;

	/** The number of rows of the chunk. */
	protected final int capacity;

	/** The rows whose value is not the frequent value. */
	protected final IChunk<K> underlying;

	/** The value of every row that the mapping does not hold. */
	protected final K frequentValue;

	/** The row of the underlying chunk of each row whose value is not the frequent value. */
	protected final IRowMapping mapping;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	protected AFrequentValueChunk(
			final int capacity,
			final IChunk<K> underlying,
			final K frequentValue,
			final IRowMapping mapping) {
		this.capacity = capacity;
		this.underlying = underlying;
		this.frequentValue = frequentValue;
		this.mapping = mapping;
	}

	/**
	 * @param row a row of this chunk
	 * @return its row in the underlying chunk, or {@link IRowMapping#NO_ROW} when it has the
	 *         frequent value
	 */
	protected int explicitRow(final int row) {
		// Rows absent from the mapping fall back to NO_ROW. Callers test only the sign, so NO_ROW
		// must be negative for the frequent value to be used.
		return this.mapping.getOrDefault(row, IRowMapping.NO_ROW);
	}

	@Override
	public int capacity() {
		return this.capacity;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public K read(final int row) {
		final int explicitRow = explicitRow(row);
		return explicitRow < 0 ? this.frequentValue : this.underlying.read(explicitRow);
	}

	@Override
	public boolean isNull(final int row) {
		final int explicitRow = explicitRow(row);
		// Rows outside the mapping are null only when the frequent value itself is null.
		return explicitRow < 0 ? this.frequentValue == null : this.underlying.isNull(explicitRow);
	}

	/**
	 * Writes in the underlying chunk the rows it holds. The other rows can only take the frequent
	 * value: a compressed chunk does not grow.
	 */
	@Override
	public void write(final int row, final Object value) {
		final int explicitRow = explicitRow(row);
		// A row outside the mapping has no slot in the underlying chunk. Writing the frequent
		// value there again, null included through Objects.equals, is a no-op; any other value
		// throws.
		if (explicitRow >= 0) {
			this.underlying.write(explicitRow, value);
		} else if (!Objects.equals(value, this.frequentValue)) {
			throw new UnsupportedOperationException(
					"The row " + row + " of a frequent value chunk can only hold " + this.frequentValue + ".");
		}
	}

	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds (source row, destination row) pairs back to back, so it needs 2 *
		// numRows entries: with numRows = 2 it reads indices 0 to 3.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			// read goes through the mapping, so rows holding the frequent value are written out
			// explicitly.
			destination.write(to, destinationColumn, read(from));
		}
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("Frequent value chunks are read-only.");
	}

	@Override
	public Runnable destroy() {
		// The underlying chunk and the mapping each have their own cleanup, and both are merged
		// into the one returned.
		return ActiveCollector.merge(this.underlying.destroy(), this.mapping.destroy());
	}

	@Override
	public IChunk<K> compress(
			final IRowMapping mapping,
			final int[] transfertMapping,
			final int chunkSize,
			final IChunkFactory<K> defaultUnderlyingChunkCreator) {
		return sparseChunkCompression(mapping, transfertMapping, chunkSize, defaultUnderlyingChunkCreator);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header, the capacity and three references.
		return 16L + 4L + 3 * 8L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// This object holds no native memory itself. The underlying chunk and the mapping report
		// theirs as children of the statistic.
		return 0L;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withChild(this.underlying.getMemoryStatistic(collector))
				.withChild(this.mapping.getMemoryStatistic(collector))
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass(), this.underlying.getClass())
				.build();
	}

}
