/*
 * Supplies chunk and vector storage built on a native memory allocator that a subclass passes to
 * the constructor. The constructor hands the superclass an array chunk allocator, a direct buffer
 * allocator and that native allocator, wrapped in a tracker when a property asks for it. Each
 * primitive chunk factory then builds a direct chunk over the superclass's memoryAllocator field,
 * choosing a nullable class when the caller asks for one. Object chunks and in-memory vector
 * allocators follow their own paths.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.array.allocator.ArrayChunkAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkBoolean;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkBooleanNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDouble;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkDoubleNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkFloat;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkFloatNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkInteger;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkIntegerNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkLong;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkLongNullable;
import com.ixdaro.tech.chunks.internal.direct.impl.DirectChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.impl.AChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.ADirectVectorAllocator;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

public abstract class ADirectChunkAllocator extends AChunkAllocator {

  /**
   * Read once when the class is loaded and false when the property is absent, so changing the
   * property later does not affect allocators created afterwards in the same class loader.
   */
  private static final boolean ENABLE_MMAP_TRACKING =
      PropertyRegistry.getBoolean(IxdaRoProperty.ENABLE_MMAP_TRACKING_PROPERTY, false);

  protected ADirectChunkAllocator(
      INativeMemoryAllocator nativeMemoryAllocator) {
    // The native allocator is wrapped in a TrackerNativeMemoryAllocator only when tracking is on;
    // with tracking off, the subclass's allocator reaches the superclass unchanged.
    super(
        new ArrayChunkAllocator(),
        new DirectBufferAllocator(),
        ENABLE_MMAP_TRACKING
            ? new TrackerNativeMemoryAllocator(nativeMemoryAllocator)
            : nativeMemoryAllocator
    );
  }

  /**
   * Object chunks are given no memory allocator, so their storage does not go through the native
   * allocator chosen in the constructor.
   */
  @Override
  public <K> IChunk<K> allocateChunkObject(final int chunkSize) {
    return new ChunkObject<>(chunkSize);
  }

  @Override
  public IChunkBoolean allocateChunkBoolean(final int chunkSize,
      final boolean nullable) {
    // The nullable flag only selects between the two classes, and both get the same chunkSize and
    // allocator; the double, float, integer and long factories below follow the same pattern.
    return nullable
        ? new DirectChunkBooleanNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkBoolean(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkDouble allocateChunkDouble(final int chunkSize,
      final boolean nullable) {
    return nullable
        ? new DirectChunkDoubleNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkDouble(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkFloat allocateChunkFloat(final int chunkSize,
      final boolean nullable) {
    return nullable
        ? new DirectChunkFloatNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkFloat(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkInteger allocateChunkInteger(final int chunkSize,
      final boolean nullable) {
    return nullable
        ? new DirectChunkIntegerNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkInteger(chunkSize, this.memoryAllocator);
  }

  /**
   * The initial-value overloads have no nullable variant: they always build the plain direct chunk
   * and pass the value to its constructor.
   */
  @Override
  public IChunkInteger allocateChunkInteger(final int chunkSize,
      final int initialValue) {
    return new DirectChunkInteger(chunkSize, initialValue, this.memoryAllocator);
  }

  @Override
  public IConcurrentChunkInteger allocateConcurrentChunkInteger(final int chunkSize,
      final int initialValue) {
    // This returns the same DirectChunkInteger class as the plain initial-value overload, so that
    // one class serves as both the plain and the concurrent integer chunk.
    return new DirectChunkInteger(
        chunkSize,
        initialValue,
        this.memoryAllocator
    );
  }

  @Override
  public IChunkLong allocateChunkLong(final int chunkSize,
      final boolean nullable) {
    return nullable
        ? new DirectChunkLongNullable(chunkSize, this.memoryAllocator)
        : new DirectChunkLong(chunkSize, this.memoryAllocator);
  }

  @Override
  public IChunkLong allocateChunkLong(final int chunkSize,
      final long initialValue) {
    return new DirectChunkLong(chunkSize, initialValue, this.memoryAllocator);
  }

  @Override
  public IConcurrentChunkLong allocateConcurrentChunkLong(final int chunkSize,
      final long initialValue) {
    // As with integers, the concurrent long chunk is the same DirectChunkLong class as the plain
    // initial-value overload.
    return new DirectChunkLong(chunkSize, initialValue, this.memoryAllocator);
  }

  @Override
  public IChunkPositiveInteger allocateChunkPositiveInteger(
      int chunkSize, int order
  ) {
    // The order argument is passed through unchanged, together with the size and the shared
    // allocator.
    return new DirectChunkPositiveInteger(
        chunkSize,
        order,
        this.memoryAllocator
    );
  }

  /**
   * Picks one of four direct vector allocators from the content type of the settings' component
   * type, and gives each one the settings and the superclass's memoryAllocator.
   */
  @Override
  protected IVectorAllocator createInMemoryVectorAllocator(
      IAllocationSettings allocationSettings
  ) {
    // Content type codes of the integer, long, float and double components
    switch (Types.getContentType(allocationSettings.getComponentType())) {
      case 48 : {
        return new ADirectVectorAllocator.DirectIntegerVectorAllocator(
            allocationSettings,
            this.memoryAllocator
        );
      }
      case 64 : {
        return new ADirectVectorAllocator.DirectLongVectorAllocator(
            allocationSettings,
            this.memoryAllocator
        );
      }
      case 80 : {
        return new ADirectVectorAllocator.DirectFloatVectorAllocator(
            allocationSettings,
            this.memoryAllocator
        );
      }
      case 96 : {
        return new ADirectVectorAllocator.DirectDoubleVectorAllocator(
            allocationSettings,
            this.memoryAllocator
        );
      }
      // Any component type whose content type matches none of the four codes ends here, so this
      // allocator can build vectors for those four types only; the message names the component
      // type through Types.toString rather than showing the raw code.
      default : {
        throw new IllegalStateException(
            "Unexpected type: " + Types.toString(allocationSettings.getComponentType())
        );
      }
    }
  }

}
