/*
 * Applies element-wise operations that read long values from the right vector and apply them to a
 * float left vector, both viewed as block vectors. Every operation follows the same path: take a
 * fence, cast both vectors, check the left range against the right's length, read each vector's
 * block and position until validateBlock accepts the pair, turn the positions into int offsets,
 * and loop over the right's elements. The fence is released in a finally block, and only when one
 * was returned. applyAsFloat tries a single read first and hands over to slowApplyAsFloat, which
 * retries, when either block is rejected.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a Long vector with a Float vector
 */
public class BufferLongToBufferFloatVectorBinding extends AVectorBinding {

  /**
   * Adds each right element, widened from long to float, into the matching left element through
   * addFloat.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence may be null; the finally block releases it only when non-null, so every exit,
    // including a failed cast or range check, leaves it balanced.
    Object fence = acquireFence();
    try {
      // Unchecked casts: a right vector backed by another block type fails here with
      // ClassCastException before anything is written.
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      // The element count comes only from the right vector. Left elements past that count are left
      // as they are, and an empty right vector makes the loop a no-op.
      final int rghtLen = rght.size();
      // The range check on the left starts at 0 and spans the right's length, and it runs before
      // any write, so a too-short left vector is rejected with nothing changed.
      lft.checkIndex(0, rghtLen);
      // Block and position are read as a pair so the offset always belongs to the block it is used
      // with; a cheap plain read is tried first.
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // When the plain pair fails validation, this loop re-reads both through the volatile
        // getters until validateBlock accepts them. It has no exit other than success, so it spins
        // for as long as the pair stays invalid.
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      // The left block goes through the same read-then-retry sequence, so the right block is fixed
      // before the left is read.
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      // The long positions become int offsets inside each block, and element i lives at offset
      // plus i. Example: an offset of 8 and i = 2 give slot 10.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Long-to-float is a widening conversion that can round large values. For example,
        // 16777217 (2^24 + 1) becomes 16777216.0f.
        lftBlock.addFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      // Without this null check, a missing fence would be passed back to releaseFence.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    // Same sequence as plus, but only positive right values contribute.
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Negative right values are clamped to 0. For example, -3 gives max(0, -3) = 0 and adds
        // 0.0f, while 5 adds 5.0f.
        lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Only negative right values contribute. For example, -3 adds -3.0f, while 5 gives min(0,
        // 5) = 0 and adds 0.0f.
        lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // The right value is negated in long arithmetic before being widened to float. For
        // example, 7 adds -7.0f to the left element.
        lftBlock.addFloat(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Negates after clamping, so only positive values reduce the left. For example, 5 adds
        // -5.0f and -3 adds -0.0f.
        lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Negating the clamped value turns negative right values into positive additions. For
        // example, -3 gives -min(0, -3) = 3 and adds 3.0f, while 5 adds 0.0f.
        lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // writeFloat replaces the left value instead of adding to it. For example, a right value
        // of 42 stores 42.0f whatever the left held before.
        lftBlock.writeFloat(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Returns false for every pair of vectors without reading either one.
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Int-valued operators are rejected for this long-to-float pairing; the message carries the
    // runtime class name.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    // Long-valued operators are likewise rejected with UnsupportedOperationException.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    // Double-valued operators are rejected the same way; only applyAsFloat performs a custom
    // operation here.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());

  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // Optimistic fast path: both blocks are read once and validated. If either
    // block is not valid at its position, fall back to the slow path, which
    // spins until it reads a valid block.
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      // The position is final here because this path reads it once; any failed validation leads to
      // the slow path instead of a retry.
      final long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The slow path starts over from scratch and takes its own fence while this one is still
        // held; the outer finally releases this fence after the return.
        slowApplyAsFloat(left, right, operator);
        return;
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsFloat(left, right, operator);
        return;
      }
      // Offsets are derived only after both blocks have passed validation, as in the other
      // operations.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      // Each element goes through applyOperation, so the fast and slow paths combine values
      // identically.
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Retrying counterpart of applyAsFloat: it repeats the cast and range check, then spins on the
   * volatile getters for each block until validation succeeds, before running the same loop.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Unlike the fast path, the pair is re-read until it is accepted instead of bailing out.
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // The loop bounds and offsets match the fast path, so a call that falls back gives the
        // same result as one that does not.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Static, with no fence or validation of its own. Callers must pass blocks and offsets that have
   * already been validated and an index below the checked length.
   */
  public static void applyOperation(
      int i,
      FloatBinaryOperator operator,
      BufferLongVectorBlock rghtBlock,
      int rghtBlockAddr,
      BufferFloatVectorBlock lftBlock,
      int lftBlockAddr) {
    // The operator receives the current left float first and the right long, widened to float,
    // second; its result overwrites the left slot. For example, with (a, b) -> a * b, a left of
    // 2.0f and a right of 3 store 6.0f.
    lftBlock.writeFloat(
        lftBlockAddr + i,
        operator.applyAsFloat(
            lftBlock.readFloat(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
  }
}
