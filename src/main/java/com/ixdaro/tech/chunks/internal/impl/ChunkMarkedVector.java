/*
 * Specialises the marked chunk for vector values, so the wrapper can be used wherever a vector
 * chunk is expected. Vector-specific calls go to the wrapped vector chunk. Flags stay with the
 * parent class. compress allocates vector chunks instead of object chunks, so the compressed
 * values keep their vector storage.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.vectors.IVectorChunk;

import java.util.function.IntPredicate;

public class ChunkMarkedVector extends ChunkMarked<IVector> implements IVectorChunk {

  /** The serial version UID. Its value allows to detect version incompatibilities. */
  private static final long serialVersionUID = 2451318962208541273L;

  /**
   * The same object as the inherited objects field, kept with its vector type so vector calls need
   * no cast.
   */
  protected final IVectorChunk vectors;

  public ChunkMarkedVector(final IVectorChunk objects, final IChunkBoolean flags) {
    super(objects, flags);
    this.vectors = objects;
  }

  @Override
  public void writeVector(int at, IVector value) {
    vectors.writeVector(at, value);
  }

  @Override
  protected ChunkMarked<IVector> createChunk(
      final IChunk<IVector> objects, final IChunkBoolean flags) {
    // The cast holds only when a vector chunk is passed in. A plain object chunk here throws
    // ClassCastException.
    return new ChunkMarkedVector((IVectorChunk) objects, flags);
  }

  @Override
  public void collectVectors(
      final IntPredicate rowFilter,
      final IRowMapping rowMapping,
      final int vectorPositionOffset) {
    vectors.collectVectors(rowFilter, rowMapping, vectorPositionOffset);
  }

  @Override
  public IChunk<IVector> compress(
      final IRowMapping mapping,
      final int[] compressedRows,
      final int newchunksize,
      final IChunkFactory<IVector> defaultChunkCreator) {
    // Mirrors the parent's compress. The allocation lambda also forwards the allocation settings
    // to allocateChunkVector, so compressed vectors are allocated under the same settings.
    final IChunkFactory<IVector> underlyingFactory =
        new ChunkFactory<>(
            defaultChunkCreator.getChunkAllocator(),
            defaultChunkCreator.isTransient(),
            defaultChunkCreator.getAllocationSettings(),
            (a, s, c) -> a.allocateChunkVector(c, s));
    return this.objects.compress(mapping, compressedRows, newchunksize, underlyingFactory);
  }

  @Override
  public boolean isTransient() {
    // Both values come from the wrapped vector chunk, not from the flag chunk.
    return vectors.isTransient();
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return vectors.getAllocationSettings();
  }
}
