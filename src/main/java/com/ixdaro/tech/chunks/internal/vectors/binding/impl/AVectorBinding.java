package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.ADirectVectorBlock;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import sun.misc.Unsafe;

/** Base class for all {@link IVectorBinding}. */
public abstract class AVectorBinding implements IVectorBinding {
  /** Unsafe object */
  protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

  /**
   * Method called by subclasses to acquire the fence. Must return an object to reinject to {@link
   * #releaseFence(Object)}
   */
  protected Object acquireFence() {
    // The "volatile read" memory semantic will ensure that the calling method will be able to see
    // all the changes done to the vectors until now.
    return ActiveCollector.acquireFastFence();
  }

  /**
   * Method called by subclasses to release the fence.
   *
   * @param expected returned by {@link #acquireFence()}
   */
  protected void releaseFence(final Object expected) {
    // The "volatile write" memory semantic will ensure that all the changes done in the calling
    // method will be visible to any thread reading the vector content after that.
    ActiveCollector.releaseFastFence(expected);
  }

  /**
   * Gives the position of the first byte to use in block vector.
   *
   * @param block to analyze
   * @param position value
   * @param posToIncOrder order of magnitude between increment and position
   * @return the first byte address to use
   */
  protected static long getPos(
      final ADirectVectorBlock block, final long position, final int posToIncOrder) {
    // The block-relative index is shifted left by posToIncOrder to turn an element index into a
    // byte offset; for example, with doubles (order 3) index 5 gives 40 bytes past the block
    // address. The cast to long keeps the shift from overflowing int.
    return block.getAddress() + ((long) ABlockVector.getBlockPosition(position) << posToIncOrder);
  }

  /**
   * Gives the first byte address is the block already filled with data.
   *
   * @param pos the first byte address to use
   * @param len of the block
   * @param posToIncOrder order of magnitude between increment and position
   * @return the first empty byte address of the block to fill
   */
  protected static long getMaxPos(final long pos, final long len, final int posToIncOrder) {
    // This gives the exclusive end address of the range: with order 3 and len 4 the range spans 32
    // bytes past pos.
    return pos + (len << posToIncOrder);
  }

  /**
   * Gives is the first byte address is filled with data once the block has been unrolled.
   *
   * @param pos the first byte address to use
   * @param len of the block
   * @param posToIncOrder order of magnitude between increment and position
   * @param increment unrool value (e.g. 8)
   * @return the first byte address of the block already filled with data after unroll
   */
  protected static long getMaxUnroll(
      final long pos, final long len, final int posToIncOrder, final int increment) {
    // The byte length is rounded down to a multiple of increment before being added, so an
    // unrolled loop stops where a full step still fits. For example, len 5, order 3 and increment
    // 16 give 40 bytes, rounded down to 32, so the tail from pos + 32 to pos + 40 is left for a
    // scalar loop.
    return pos + (len << posToIncOrder) / increment * increment;
  }
}
