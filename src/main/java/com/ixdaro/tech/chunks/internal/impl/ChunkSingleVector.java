/*
 * Holds one vector that stands for every position of a chunk, so reads, cell copies and transfer
 * all return that one vector and every write throws. When built as non-transient with a non-null
 * vector, the constructor takes a reference on the vector and registers a release action with
 * VectorFinalizer, and destroy hands that action back. compress builds a new chunk over the same
 * vector, which takes its own reference when the factory is not transient. collectVectors and
 * getMemoryStatistic forward to the vector once, not once per row.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;
import com.ixdaro.tech.chunks.internal.vectors.impl.VectorFinalizer;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Objects;
import java.util.function.IntPredicate;

/**
 * Implements a sandwiched vector chunk optimized for one value.
 * 
 */
public class ChunkSingleVector extends AChunk<IVector> implements IChunkSingleValue<IVector>, IVectorChunk {

	/** The value to be returned */
	protected IInternalVector value;

	/** The size of the chunk */
	protected int size;

	/** Action to execute when destroying the chunk */
	protected final Runnable destroyAction;

	/**
	 * Constructor.
	 *
	 * @param size the capacity of the chunk
	 * @param value the value to be returned
	 */
	public ChunkSingleVector(final int size, final IInternalVector value, final boolean isTransient) {
		this.value = value;
		this.size = size;
		// A transient chunk or a null vector takes no reference, so its destroy action is the
		// empty cleaner.
		if (isTransient || value == null) {
			this.destroyAction = ActiveCollector.EMPTY_CLEANER;
		} else {
			// The reference is acquired before the release action is registered, so the release
			// that action performs always has a matching acquire.
			value.acquireReference();
			this.destroyAction = VectorFinalizer.register(this, destroyer(this.value));
		}
	}

	/**
	 * Unlike other single-value chunks, a write is refused even when it matches the stored vector.
	 */
	@Override
	public void write(final int position, final Object value) {
		throw unsupported();
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		throw unsupported();
	}

	@Override
	public void copyInto(final int position, ICellWriter cell) {
		cell.write(read(position));
	}

	@Override
	public int capacity() {
		return this.size;
	}

	@Override
	public IVector read(final int _position) {
		return this.value;
	}

	@Override
	public IVector readVector(final int position) {
		return this.value;
	}

	@Override
	public void collectVectors(final IntPredicate notPredicate, final IRowMapping rowMapping, final int maxRowId) {
		// Collect the vector once if at least one row is not excluded by the predicate
		if (this.value != null) {
			// Stops at the first row the predicate does not exclude: with maxRowId 3 and only row
			// 0 excluded, collect runs once at row 1; with maxRowId 0 nothing is collected.
			for (int row = 0; row < maxRowId; row++) {
				if (!notPredicate.test(row)) {
					this.value.collect();
					return;
				}
			}
		}
	}

	@Override
	public void transfer(
			final IWritableTable destination,
			final int destinationColumn,
			final int[] rowsMapping,
			final int numRows) {
		// Every destination row receives the same vector reference, so no copy of the vector is
		// made per row.
		final IVector inlinedValue = this.value;
		for (int i = 0; i < numRows; i++) {
			final int to = rowsMapping[(i << 1) + 1];
			destination.write(to, destinationColumn, inlinedValue);
		}
	}

	@Override
	public void reset() {
		// nothing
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
	public boolean isNull(final int _position) {
		return this.value == null;
	}

	@Override
	public boolean matches(Object value) {
		return Objects.equals(value, this.value);
	}

	@Override
	public IVector getValue() {
		return this.value;
	}

	@Override
	public void writeVector(final int position, final IVector vector) {
		throw unsupported();
	}

	/**
	 * Returns rather than throws the exception, so callers write throw unsupported() and the
	 * compiler sees each method end there.
	 */
	private UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException(
				getClass().getSimpleName() + " does not support writing");
	}

	/**
	 * Returns the same Runnable on every call; for a non-transient chunk it releases the reference
	 * taken in the constructor.
	 */
	@Override
	public Runnable destroy() {
		return this.destroyAction;
	}

	/**
	 * The identity mapping returns this chunk without taking a new reference; any other mapping
	 * builds a chunk of newChunkSize over the same vector, with its transient flag taken from
	 * defaultChunkCreator.
	 */
	@Override
	public IVectorChunk compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<IVector> defaultChunkCreator) {
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this;
		}
		return new ChunkSingleVector(newChunkSize, this.value, defaultChunkCreator.isTransient());
	}

	/**
	 * The vector's own statistic, when present, becomes a child, so the vector's memory appears
	 * under the chunk instead of in its 28-byte footprint.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final AMemoryStatisticBuilder<ChunkStatistic> builder = new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", this.capacity());
		if (this.value != null) {
			builder.withChildren(AMemoryStatistic.checkType(this.value.getMemoryStatistic(blockIdsCollector)));
		}
		return builder.build();
	}

	/**
	 * 16 header bytes plus 4 for size and 8 for the vector reference give 28 bytes.
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 16L; // Object Header

		footprint += 4L; // int size
		footprint += 8L; // vector value
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	/**
	 * Builds a {@link Runnable} to release a reference to the given vector, if not null.
	 *
	 * @param vector the vector for which to release a reference
	 * @return the associated {@link Runnable}
	 */
	protected static Runnable destroyer(final Object vector) {
		// Being static, the lambda captures only the vector, never the chunk that registers it.
		return () -> {
			if (vector != null) {
				((IReleasableVector) vector).releaseReference();
			}
		};
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		throw new UnsupportedOperationException(
				getClass().getSimpleName() + " does not support allocating new vectors");
	}

	/**
	 * Decided by where the held vector is allocated, ON_HEAP meaning transient, not by the flag
	 * given to the constructor.
	 */
	@Override
	public boolean isTransient() {
		return this.value.getAllocation() == AllocationType.ON_HEAP;
	}
}
