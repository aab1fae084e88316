/*
 * Marks a chunk whose data has been discarded. The members that only describe the chunk answer
 * normally: its id, a fixed binding type, isDead returning true, and a memory statistic with zero
 * length. compress returns the same instance, and createArrayCursor wraps it. Every other
 * accessor, writer, search, and even capacity, reset and destroy, throws DiscardedDataException.
 * Three shared instances cover object, int and long chunks, and the int and long variants make
 * their extra fill and equals methods throw as well.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableFixedArrayCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;

/**
 * The TombStoneChunk represents a "dead" chunk. It serves as a marker to show that the data once
 * held by the chunk is gone: every data access throws a {@link DiscardedDataException}.
 *
 * @param <K> defines the type of Java class that can be contained in the Chunk.
 */
public class TombStoneChunk<K> implements IChunk<K> {

  /** An instance of {@link TombStoneChunk} to use for object chunks. */
  public static final IChunk<Object> OBJECT_INSTANCE = new TombStoneChunk<>();

  /** An instance of {@link TombStoneChunk} to use for integer chunks. */
  public static final IChunkInteger INTEGER_INSTANCE = new TombStoneChunkInteger();

  /** An instance of {@link TombStoneChunk} to use for long chunks. */
  public static final IChunkLong LONG_INSTANCE = new TombStoneChunkLong();

  /** The chunkId of this tombstone. */
  protected final long chunkId;

  /** Constructor. */
  protected TombStoneChunk() {
    super();
    // Each instance takes its own id from the allocator, so each of the three shared instances
    // gets one when the class is initialized.
    this.chunkId = Chunks.allocator().createChunkId();
  }

  @Override
  public long getChunkId() {
    return this.chunkId;
  }

  @Override
  public int getBindingType() {
    // The same fixed binding type is returned whatever K is, including for the int and long
    // variants.
    return 128;
  }

  @Override
  public boolean isDead() {
    // One of the few members that does not throw, so callers can test for a tombstone before
    // touching data.
    return true;
  }

  @Override
  public int capacity() {
    // Even the size query fails, so code must not read capacity from a chunk that may be dead.
    throw new DiscardedDataException();
  }

  @Override
  public K read(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    throw new DiscardedDataException();
  }

  @Override
  public void transfer(
      final IWritableTable destination,
      final int destinationColumn,
      final int[] rowsMapping,
      final int numRows) {
    throw new DiscardedDataException();
  }

  @Override
  public void reset() {
    throw new DiscardedDataException();
  }

  @Override
  public Runnable destroy() {
    // Unlike compress, destroy throws instead of returning a Runnable, so the dead state has to be
    // checked with isDead before a tombstone is released.
    throw new DiscardedDataException();
  }

  @Override
  public boolean isPrimitive() {
    // Even the type query throws, so whether a dead chunk held primitives cannot be found out from
    // it.
    throw new DiscardedDataException();
  }

  @Override
  public boolean isNull(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public void write(final int position, final Object value) {
    throw new DiscardedDataException();
  }

  @Override
  public boolean readBoolean(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public int readInt(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public long readLong(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public double readDouble(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public float readFloat(final int position) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeBoolean(final int position, final boolean value) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeInt(final int position, final int value) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeLong(final int position, final long value) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeDouble(final int position, final double value) {
    throw new DiscardedDataException();
  }

  @Override
  public void writeFloat(final int position, final float value) {
    throw new DiscardedDataException();
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    throw new DiscardedDataException();
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    throw new DiscardedDataException();
  }

  @Override
  public void addDouble(final int position, final double addedValue) {
    throw new DiscardedDataException();
  }

  @Override
  public void addFloat(final int position, final float addedValue) {
    throw new DiscardedDataException();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Built from fixed values and this chunk's id without reading any data, so it does not throw.
    // It reports length 0 and has no child statistics.
    return new ChunkStatistic.Builder().withName("Chunk").withCreatorClasses(this.getClass())
        .withMemoryFootPrint(0L, 24L).withAttribute("chunkId", this.getChunkId())
        .withAttribute("length", 0).build();
  }

  /**
   * Integer variant used by INTEGER_INSTANCE; its fill and equals also throw.
   */
  protected static class TombStoneChunkInteger extends TombStoneChunk<Integer>
      implements IChunkInteger {

    @Override
    public void fill(final int value) {
      throw new DiscardedDataException();
    }

    @Override
    public boolean equals(final int position, final int value) {
      throw new DiscardedDataException();
    }
  }

  /**
   * Long variant used by LONG_INSTANCE; its fill and equals also throw.
   */
  protected static class TombStoneChunkLong extends TombStoneChunk<Long> implements IChunkLong {

    @Override
    public void fill(final long value) {
      throw new DiscardedDataException();
    }

    @Override
    public boolean equals(final int position, final long value) {
      throw new DiscardedDataException();
    }
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // Searching a dead chunk throws before the result bitmap is touched, so result keeps whatever
    // it held. This holds for every find overload below.
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final int offset,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final int offset,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new DiscardedDataException();
  }

  @Override
  public IChunk<K> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<K> defaultChunkCreator) {
    // Returns the same tombstone whatever the mapping or size, so compressing a dead chunk gives a
    // dead chunk instead of throwing.
    return this;
  }

  @Override
  public IArrayCursor createArrayCursor() {
    // Building the cursor does not throw, unlike the data accessors above.
    return new ReadableFixedArrayCursor(this);
  }

}
