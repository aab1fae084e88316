/*
 * Gives integer chunks shared behaviour built on the subclass's readInt and writeInt: an increment
 * is a read followed by a write, equality compares the stored int, and compression goes to
 * ChunkCompressionUtil with this chunk.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;

/**
 * Abstract AChunk implementation for integers natively stored by chunks.
 */
public abstract class AChunkPrimitiveInteger extends AChunk<Integer>
  implements IChunkPrimitiveInteger {

  @Override
  public void addInt(int offset, int increment) {
    // The read and write are separate calls, so the update is not atomic.
    writeInt(offset, readInt(offset) + increment);
  }

  @Override
  public boolean equals(int offset, int value) {
    return readInt(offset) == value;
  }

  @Override
  public IChunk<Integer> compress(
    IRowMapping mapping,
    final int[] newRowIds,
    int newRowCount,
    IChunkFactory<Integer> defaultFactory) {
    return ChunkCompressionUtil.compressChunkInteger(
      this,
      mapping,
      newRowIds,
      newRowCount,
      defaultFactory);
  }
}
