/*
 * Exposes a read-only integer chunk whose logical value is the underlying stored integer plus a
 * fixed offset. For example, with offset 100 a stored 5 reads as 105. Search and equality inputs
 * go the other way: the offset is subtracted first, so a lookup for 105 looks for 5 in the
 * underlying chunk. Every write and fill throws. compress keeps one offset layer above the
 * compressed underlying chunk. When that result is sparse or holds a single constant, compress
 * flattens the layers.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * {@link IChunkInteger} that operates as a wrapper of another {@link IChunkInteger}. The values of
 * the underlying chunk are shifted by an offset.
 *
 * @see ChunkOffsetLong
 */
public class ChunkOffsetInteger extends AChunkOffset<Integer, IChunkInteger>
    implements IChunkInteger {

  /**
   * Added to every stored value on read and subtracted from every searched value.
   */
  protected final int offset;

  public ChunkOffsetInteger(IChunkInteger underlying, final int offset) {
    super(underlying);
    this.offset = offset;
  }

  @Override
  protected Integer offsetObject(Object value) {
    if (value == null) {
      return null;
    }
    return getOffset((Integer) value);
  }

  @Override
  protected TIntSet offsetObjects(TIntSet values) {
    // Builds a new set instead of changing the caller's set. Each element has the offset
    // subtracted, so {105, 110} with offset 100 becomes {5, 10}.
    final TIntSet newSet = new TIntHashSet(values.size());
    values.forEach(
        value -> {
          newSet.add(getOffset(value));
          return true;
        });
    return newSet;
  }

  private int getOffset(int value) {
    return value - offset;
  }

  @Override
  public Integer read(int at) {
    return this.offset + underlying.read(at);
  }

  @Override
  public int readInt(int at) {
    return offset + underlying.readInt(at);
  }

  @Override
  public long readLong(int at) {
    // The offset is widened to long before the addition, so the sum is computed in long
    // arithmetic.
    return (long) offset + underlying.readInt(at);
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
  public void transfer(
      IWritableTable toPop, int dstColumn, final int[] rowsMapping, final int nbRows) {
    // rowsMapping holds pairs of (source row, destination row), so it must contain at least 2 *
    // nbRows entries. Each destination gets the offset-adjusted value read from its source row.
    int j = 0;
    for (int i = 0; i < nbRows; i++) {
      final int srcRow = rowsMapping[j++];
      final int dstRow = rowsMapping[j++];
      toPop.writeInt(dstRow, dstColumn, readInt(srcRow));
    }
  }

  @Override
  public boolean equals(int at, int x) {
    // Compares in the stored domain. With offset 100, equals(at, 105) checks whether the stored
    // value is 5.
    return this.underlying.equals(at, getOffset(x));
  }

  @Override
  public IChunk<Integer> compress(
      IRowMapping mapping,
      final int[] compressedRows,
      final int newchunksize,
      final IChunkFactory<Integer> defaultChunkCreator) {
    // With the identity mapping the rows do not move, so this chunk can be returned as is.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }

    final IChunk<Integer> compressedUnderlying =
        this.underlying.compress(mapping, compressedRows, newchunksize, defaultChunkCreator);

    // If this underlying is sparse, we remove the sparse layer and keep the offset layer on top.
    if (compressedUnderlying instanceof SparseChunk) {
      // Unwraps the sparse layer. Any offset the compressed chunk already carries is folded into a
      // single one. For example, outer 10 plus inner 5 gives one ChunkOffsetInteger with offset 15
      // over the raw chunk.
      IChunkInteger underlying =
          (IChunkInteger) (((SparseChunk<Integer, ?>) compressedUnderlying).getUnderlying());
      int currentOffset = this.offset;
      if (underlying instanceof ChunkOffsetInteger) {
        currentOffset += ((ChunkOffsetInteger) underlying).offset;
        underlying = ((ChunkOffsetInteger) underlying).underlying;
      }
      return new SparseChunk<>(new ChunkOffsetInteger(underlying, currentOffset), mapping);
    }

    if (compressedUnderlying instanceof ChunkSingleInteger) {
      // A constant underlying chunk becomes a constant chunk of the logical value. Stored 7 with
      // offset 100 becomes a single 107 over newchunksize rows.
      return new ChunkSingleInteger(
          newchunksize, this.offset + ((ChunkSingleInteger) compressedUnderlying).value);
    } else {
      // Otherwise, keep an offset above underlying.
      return new ChunkOffsetInteger((IChunkInteger) compressedUnderlying, this.offset);
    }
  }

  @Override
  public int getOrder() {
    return this.underlying.getOrder();
  }

  @Override
  public void fill(int value) {
    throw new UnsupportedOperationException("This chunk is read only");
  }
}
