package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunkBinding;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.impl.AChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * A Chunk of positive ints. This chunk will choose what kind of chunk will
 * hold the positive ints.
 *
 */
public class ArrayChunkPositiveInteger extends AChunkPositiveInteger {

  /**
   * Constructor.
   */
  public ArrayChunkPositiveInteger() {}

  /**
   * Constructor.
   *
   * @param capacity Size of the chunk
   */
  public ArrayChunkPositiveInteger(int capacity) {
    this(capacity, 0);
  }

  /**
   * Constructor.
   *
   * @param capacity Size of the chunk
   * @param order number of bits needed to hold the values
   */
  public ArrayChunkPositiveInteger(final int capacity, final int order) {
    super(newChunk(capacity, order));
  }

  /**
   * Creates an array backed integer chunk.
   *
   * @param capacity Size of the chunk
   * @param order number of bits needed to hold the values
   *
   * @return the created chunk
   */
  public static IChunkPrimitiveInteger newChunk(final int capacity, final int order) {
    // An order of 0 or below means every value is zero, so a constant chunk is used with no
    // per-row storage.
    if (order <= 0) {
      return new ChunkSingleInteger(capacity, 0);
    } else if (order <= 1) {
      return new ArrayChunkBits(capacity);
    } else if (order <= 2) {
      return new ArrayChunkQuad(capacity);
    } else if (order <= 4) {
      return new ArrayChunkHexa(capacity);
    } else if (order <= 8) {
      return new ArrayChunkBytes(capacity);
    } else if (order <= 16) {
      return new ArrayChunkShorts(capacity);
    } else if (order <= 24) {
      return new ArrayChunkTriBytes(capacity);
    } else if (order <= Integer.SIZE - 1) {
      return new ArrayChunkInteger(capacity);
    }

    throw new IllegalArgumentException(
            "The maximum order for native primitive chunks is " + (Integer.SIZE - 1) + ": " + order
    );
  }

  @Override
  public IChunkPrimitiveInteger upgrade(int order) {
    final IChunkPrimitiveInteger previous = getInternalChunk();
    // The chunk only ever widens; a request for an equal or lower order returns the existing chunk
    // unchanged.
    if (order > previous.getOrder()) {
      final IChunkPrimitiveInteger newChunk = newChunk(capacity(), order);
      // An order-0 chunk holds only zeros, and the new chunk presumably starts zeroed, so copying
      // is skipped.
      if (previous.getOrder() > 0) {
        final IChunkBinding binding = Chunks.bind(previous, newChunk);
        binding.copy(0, 0, capacity());
      }
      return newChunk;
    }
    return previous;
  }
}
