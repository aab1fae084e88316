/*
 * Creates chunks for the buffer-backed storage mode. Most factory methods pick a nullable or plain
 * buffer chunk class and pass it the buffer allocator held by the base class, while object chunks
 * are built without any allocator. The concurrent int and long chunks are not buffer-based: they
 * go to native memory when the buffer allocator reports direct buffers, and to plain arrays
 * otherwise. In-memory vector allocators are chosen by the content code of the component type. A
 * small runnable wraps one buffer and destroys it when run.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkInteger;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkLong;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.direct.allocator.impl.UnsafeNativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkInteger;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkLong;
import com.ixdaro.tech.chunks.internal.impl.AChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.ABufferVectorAllocator;

import java.nio.Buffer;

/**
 * Implementation of {@link com.ixdaro.tech.chunks.internal.IChunkAllocator} using {@link
 * Buffer}s for arrays.
 */
public class BufferChunkAllocator extends AChunkAllocator {

  /** Constructor. */
  public BufferChunkAllocator(final IBufferAllocator bufferAllocator) {
    // Each allocator instance gets its own new UnsafeNativeMemoryAllocator as its native memory
    // allocator, which the concurrent factories below use in direct mode.
    super(bufferAllocator, new UnsafeNativeMemoryAllocator());
  }

  /** Constructor. */
  public BufferChunkAllocator(
      final IChunkAllocator transientAllocator,
      final IBufferAllocator bufferAllocator) {
    // Identical to the single-argument constructor, except that the given transient allocator is
    // also handed to the base class.
    super(transientAllocator, bufferAllocator, new UnsafeNativeMemoryAllocator());
  }

  @Override
  public <K> IChunk<K> allocateChunkObject(final int chunkSize) {
    // Object chunks take only the size, so the buffer allocator plays no part in storing
    // references.
    return new ChunkObject<>(chunkSize);
  }

  @Override
  public IChunkBoolean allocateChunkBoolean(final int chunkSize, final boolean nullable) {
    // The nullable flag only selects the class; both branches draw storage from the same buffer
    // allocator. The same pattern repeats for double, float, int and long below.
    return nullable ?
      new BufferChunkBooleanNullable(chunkSize, getBufferAllocator())
      : new BufferChunkBoolean(chunkSize, getBufferAllocator());
  }

  @Override
  public IChunkDouble allocateChunkDouble(final int chunkSize, final boolean nullable) {
    return nullable ?
      new BufferChunkDoubleNullable(chunkSize, getBufferAllocator())
      : new BufferChunkDouble(chunkSize, getBufferAllocator());
  }

  @Override
  public IChunkFloat allocateChunkFloat(final int chunkSize, final boolean nullable) {
    return nullable ?
      new BufferChunkFloatNullable(chunkSize, getBufferAllocator())
      : new BufferChunkFloat(chunkSize, getBufferAllocator());
  }

  @Override
  public IChunkInteger allocateChunkInteger(final int chunkSize, final boolean nullable) {
    return nullable ?
      new BufferChunkPrimitiveIntsNullable(chunkSize, getBufferAllocator())
      : new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator());
  }

  @Override
  public IChunkInteger allocateChunkInteger(final int chunkSize, final int initValue) {
    // This overload has no nullable variant: the chunk is always the plain int chunk, pre-filled
    // with initValue.
    return new BufferChunkPrimitiveInts(chunkSize, getBufferAllocator(), initValue);
  }

  @Override
  public IConcurrentChunkInteger
      allocateConcurrentChunkInteger(final int chunkSize, final int initValue) {
    // Storage follows the buffer allocator's mode. If it is direct, the chunk lives in native
    // memory from the native allocator; otherwise it is a heap array chunk. For example, with a
    // heap buffer allocator, size 1024 and init -1, the result is an ArrayChunkInteger of 1024
    // entries set to -1.
    return getBufferAllocator().isDirect()
        ? new DirectChunkInteger(chunkSize, initValue, getNativeMemoryAllocator())
        : new ArrayChunkInteger(chunkSize, initValue);
  }

  @Override
  public IChunkLong allocateChunkLong(final int chunkSize, final boolean nullable) {
    return nullable ?
      new BufferChunkLongNullable(chunkSize, getBufferAllocator())
      : new BufferChunkLong(chunkSize, getBufferAllocator());
  }

  @Override
  public IChunkLong allocateChunkLong(final int chunkSize, final long initValue) {
    // As with ints, the init-value overload always returns the non-nullable long chunk.
    return new BufferChunkLong(chunkSize, getBufferAllocator(), initValue);
  }

  @Override
  public IConcurrentChunkLong
      allocateConcurrentChunkLong(final int chunkSize, final long initValue) {
    // Same direct-or-array choice as the concurrent int chunk.
    return getBufferAllocator().isDirect()
        ? new DirectChunkLong(chunkSize, initValue, getNativeMemoryAllocator())
        : new ArrayChunkLong(chunkSize, initValue);
  }

  @Override
  public IChunkPositiveInteger allocateChunkPositiveInteger(
      final int chunkSize,
      final int log) {
    // The log argument is passed through unchanged; this method does not check it against
    // chunkSize.
    return new BufferChunkPositiveInteger(chunkSize, log, getBufferAllocator());
  }

  @Override
  protected IVectorAllocator createInMemoryVectorAllocator(final IAllocationSettings allocationSettings) {

    // Content type flags: 48 = int, 64 = long, 80 = float, 96 = double
    switch (Types.getContentType(allocationSettings.getComponentType())) {
      case 48:
        return new ABufferVectorAllocator.BufferIntegerVectorAllocator(allocationSettings);
      case 64:
        return new ABufferVectorAllocator.BufferLongVectorAllocator(allocationSettings);
      case 80:
        return new ABufferVectorAllocator.BufferFloatVectorAllocator(allocationSettings);
      case 96:
        return new ABufferVectorAllocator.BufferDoubleVectorAllocator(allocationSettings);
      // Only the four listed content codes are accepted; any other code throws, and the message
      // names the component type via Types.toString.
      default:
        throw new IllegalStateException("Unexpected type: "
          + Types.toString(allocationSettings.getComponentType()));
    }
  }

  /**
   * Holds one buffer and destroys it through Buffers.destroyBuffer when run, so it can be handed
   * to any code that accepts a Runnable.
   */
  static class BufferDeallocator implements Runnable {
    final Buffer buffer;

    public BufferDeallocator(final Buffer buffer) {
      this.buffer = buffer;
    }

    @Override
    public void run() {
      // Each call passes the same stored buffer, so running this twice asks for the same buffer to
      // be destroyed twice.
      Buffers.destroyBuffer(buffer);
    }
  }
}
