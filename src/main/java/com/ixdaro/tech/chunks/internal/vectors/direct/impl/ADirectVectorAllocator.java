/*
 * Supplies the off-heap variant of the block-vector allocator for four element types, each nested
 * allocator pairing a direct block class with the matching block-vector class. The base class
 * keeps the native memory allocator given at construction, and every nested allocateBlock passes
 * it, together with the allocation settings, to each new block. createVector wraps a block, a
 * pointer and a length into a vector. isReallocationPermitted accepts a vector only when its block
 * is an instance of the direct block class that allocator produces.
 */
package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVectorAllocator;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.DoubleBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.FloatBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.IntegerBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.LongBlockVector;

/**
 * Base class for an allocator with off-heap memory blocks.
 */
public abstract class ADirectVectorAllocator<B extends IBlock> extends ABlockVectorAllocator<B> {

  /**
   * Shared by every block this allocator creates; assigned once in the constructor and final
   * afterwards.
   */
  protected final INativeMemoryAllocator allocator;

  /**
   * @param settings Allocation settings
   * @param allocator Allocator to use for off-heap allocations.
   */
  protected ADirectVectorAllocator(IAllocationSettings settings, INativeMemoryAllocator allocator) {
    super(settings);
    this.allocator = allocator;
  }

  public static class DirectFloatVectorAllocator extends ADirectVectorAllocator<DirectFloatVectorBlock> {

    public DirectFloatVectorAllocator(IAllocationSettings settings, INativeMemoryAllocator allocator) {
      super(settings, allocator);
    }

    @Override
    protected FloatBlockVector<DirectFloatVectorBlock> createVector(DirectFloatVectorBlock chunk, int pointer, int length) {
      // The vector addresses length elements of the given block starting at pointer.
      return new FloatBlockVector<>(chunk, pointer, length);
    }

    @Override
    protected DirectFloatVectorBlock allocateBlock() {
      // Each call creates a fresh block from the current settings and the shared native allocator.
      return new DirectFloatVectorBlock(this.getAllocationSettings(), this.allocator);
    }

    @Override
    protected boolean isReallocationPermitted(ABlockVector<?> vector) {
      // instanceof also accepts subclasses of DirectFloatVectorBlock; a float vector backed by any
      // other block class, or a direct block of another element type, returns false.
      return vector.getBlock() instanceof DirectFloatVectorBlock;
    }

  }

  public static class DirectDoubleVectorAllocator extends ADirectVectorAllocator<DirectDoubleVectorBlock> {

    public DirectDoubleVectorAllocator(IAllocationSettings settings, INativeMemoryAllocator allocator) {
      super(settings, allocator);
    }

    @Override
    protected DoubleBlockVector<DirectDoubleVectorBlock> createVector(DirectDoubleVectorBlock chunk, int pointer, int length) {
      return new DoubleBlockVector<>(chunk, pointer, length);
    }

    @Override
    protected DirectDoubleVectorBlock allocateBlock() {
      return new DirectDoubleVectorBlock(this.getAllocationSettings(), this.allocator);
    }

    @Override
    protected boolean isReallocationPermitted(ABlockVector<?> vector) {
      // Same block-type test as the float allocator, applied to DirectDoubleVectorBlock.
      return vector.getBlock() instanceof DirectDoubleVectorBlock;
    }

  }

  public static class DirectIntegerVectorAllocator extends ADirectVectorAllocator<DirectIntegerVectorBlock> {

    public DirectIntegerVectorAllocator(IAllocationSettings settings, INativeMemoryAllocator allocator) {
      super(settings, allocator);
    }

    @Override
    protected IntegerBlockVector<DirectIntegerVectorBlock> createVector(DirectIntegerVectorBlock chunk, int pointer, int length) {
      return new IntegerBlockVector<>(chunk, pointer, length);
    }

    @Override
    protected DirectIntegerVectorBlock allocateBlock() {
      return new DirectIntegerVectorBlock(this.getAllocationSettings(), this.allocator);
    }

    @Override
    protected boolean isReallocationPermitted(ABlockVector<?> vector) {
      // Same block-type test, applied to DirectIntegerVectorBlock.
      return vector.getBlock() instanceof DirectIntegerVectorBlock;
    }

  }

  public static class DirectLongVectorAllocator extends ADirectVectorAllocator<DirectLongVectorBlock> {

    public DirectLongVectorAllocator(IAllocationSettings settings, INativeMemoryAllocator allocator) {
      super(settings, allocator);
    }

    @Override
    protected LongBlockVector<DirectLongVectorBlock> createVector(DirectLongVectorBlock chunk, int pointer, int length) {
      return new LongBlockVector<>(chunk, pointer, length);
    }

    @Override
    protected DirectLongVectorBlock allocateBlock() {
      return new DirectLongVectorBlock(this.getAllocationSettings(), this.allocator);
    }

    @Override
    protected boolean isReallocationPermitted(ABlockVector<?> vector) {
      // Same block-type test, applied to DirectLongVectorBlock.
      return vector.getBlock() instanceof DirectLongVectorBlock;
    }

  }
}
