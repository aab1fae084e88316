/*
 * Exposes a read-only long chunk backed by an integer chunk plus a long offset, so values near a
 * large base can be stored as ints. Reads add the offset in long arithmetic. Search and equality
 * inputs have the offset subtracted and are then cast to int before reaching the underlying chunk.
 * Every write, add and fill throws. compress works on the integer chunk and then rebuilds a long
 * view over it, flattening sparse or constant results.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

public class ChunkOffsetLong extends AChunkOffset<Long, IChunkInteger> implements IChunkLong {

  /**
   * Long base added to each stored int on read and subtracted from each searched value.
   */
  protected final long offset;

  public ChunkOffsetLong(IChunkInteger underlying, final long offset) {
    super(underlying);
    this.offset = offset;
  }

  @Override
  public boolean equals(int at, long x) {
    // Compares in the stored int domain. With offset 1000000000000, equals(at, 1000000000042)
    // checks whether the stored int is 42.
    return this.underlying.equals(at, getOffset(x));
  }

  @Override
  protected Integer offsetObject(Object value) {
    if (value == null) {
      return null;
    }
    // Converts a logical Long into the stored int domain. Null passes through unchanged.
    return getOffset((Long) value);
  }

  @Override
  protected TIntSet offsetObjects(TIntSet values) {
    // Returns a new set with the offset subtracted from each element. The caller's set is left
    // untouched.
    final TIntSet newSet = new TIntHashSet(values.size());
    values.forEach(
        value -> {
          newSet.add(getOffset(value));
          return true;
        });
    return newSet;
  }

  private int getOffset(long value) {
    // The difference is computed in long arithmetic and then narrowed to int, the type the
    // underlying chunk stores.
    return (int) (value - offset);
  }

  @Override
  public Long read(int at) {
    return this.offset + underlying.read(at);
  }

  @Override
  public long readLong(int at) {
    // An int is added to a long here, so the result is computed in long arithmetic.
    return offset + underlying.readInt(at);
  }

  @Override
  public float readFloat(int at) {
    return (float) offset + underlying.readInt(at);
  }

  @Override
  public double readDouble(int at) {
    return (double) offset + underlying.readInt(at);
  }

  @Override
  public void write(int at, Object object) {
    throw new UnsupportedOperationException("This chunk is read only");
  }

  @Override
  public void writeInt(int at, int i) {
    throw new UnsupportedOperationException("This chunk is read only");
  }

  @Override
  public void writeLong(int at, long l) {
    throw new UnsupportedOperationException("This chunk is read only");
  }

  @Override
  public void transfer(
      IWritableTable toPop, int dstColumn, final int[] rowsMapping, final int nbRows) {
    // rowsMapping holds (source row, destination row) pairs, so at least 2 * nbRows entries are
    // read. Each destination receives the full long value.
    int j = 0;
    for (int i = 0; i < nbRows; i++) {
      final int srcRow = rowsMapping[j++];
      final int dstRow = rowsMapping[j++];
      toPop.writeLong(dstRow, dstColumn, readLong(srcRow));
    }
  }

  @Override
  public IChunk<Long> compress(
      IRowMapping mapping,
      final int[] compressedRows,
      final int newchunksize,
      final IChunkFactory<Long> defaultChunkCreator) {
    // The identity mapping leaves rows in place, so no new chunk is needed.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }

    // The underlying chunk stores ints, so it is compressed with an integer-chunk factory rather
    // than the caller's long factory. The caller's allocator, transient setting and allocation
    // settings are kept.
    final IChunkFactory<Integer> intChunkAllocator =
        new ChunkFactory<>(
            defaultChunkCreator.getChunkAllocator(),
            defaultChunkCreator.isTransient(),
            defaultChunkCreator.getAllocationSettings(),
            (a, s, c) -> a.allocateChunkInteger(c, false));
    final IChunk<Integer> compressedUnderlying =
        this.underlying.compress(mapping, compressedRows, newchunksize, intChunkAllocator);

    // If this underlying is sparse, we remove the sparse layer and keep the offset layer on top.
    if (compressedUnderlying instanceof SparseChunk) {
      // Unwraps the sparse layer and folds any nested integer offset into this long offset. For
      // example, 1000 plus an inner 5 gives one ChunkOffsetLong with offset 1005.
      IChunkInteger underlying =
          (IChunkInteger) (((SparseChunk<Integer, ?>) compressedUnderlying).getUnderlying());
      long currentOffset = this.offset;
      if (underlying instanceof ChunkOffsetInteger) {
        currentOffset += ((ChunkOffsetInteger) underlying).offset;
        underlying = ((ChunkOffsetInteger) underlying).underlying;
      }
      return new SparseChunk<>(new ChunkOffsetLong(underlying, currentOffset), mapping);
    }

    if (compressedUnderlying instanceof ChunkSingleInteger) {
      // A constant int result becomes a constant long chunk. Offset 1000 over a single stored 7
      // gives ChunkSingleLong of 1007.
      return new ChunkSingleLong(
          newchunksize, this.offset + ((ChunkSingleInteger) compressedUnderlying).value);
    } else {
      // Otherwise, keep an offset above underlying.
      return new ChunkOffsetLong((IChunkInteger) compressedUnderlying, this.offset);
    }
  }

  @Override
  public void fill(long value) {
    throw new UnsupportedOperationException("This chunk is read only");
  }

  @Override
  public void addLong(int at, long added) {
    throw new UnsupportedOperationException("This chunk is read only");
  }

  /**
   * Delegates to the underlying integer chunk, since adding a constant offset leaves its ordering
   * unchanged.
   */
  public int getOrder() {
    return this.underlying.getOrder();
  }
}
