/*
 * Applies element-wise arithmetic in place, reading ints from a buffer-backed block vector (right)
 * and writing into the backing float array of an array vector (left). Every implemented method
 * holds a fence from AVectorBinding for its whole run and casts both operands. It checks the left
 * range against the right size, settles on a block and position pair that
 * ABlockVector.validateBlock accepts, loops over the right's elements and releases the fence in
 * finally. Ints are widened to float, so values beyond 2^24 in magnitude can round. Of the apply
 * methods only applyAsFloat works; it falls back to slowApplyAsFloat when its single plain read is
 * not valid.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Utility class used to perform operations on two different vectors ({@link IVector}). It is
 * specialized to compute operations on a {@link BufferIntegerVectorBlock} and {@link
 * ArrayFloatVector}.
 *
 */
public class BufferIntegerToArrayFloatVectorBinding extends AVectorBinding {

  /**
   * Adds each right int to the left float at the same index; only the first size() left elements
   * change.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // A null fence is possible and is then not released; otherwise the finally block releases it
    // even if a cast or the index check throws.
    final Object fence = acquireFence();
    try {
      // A right operand that is not a block vector of BufferIntegerVectorBlock, or a left that is
      // not an ArrayFloatVector, fails here with ClassCastException before any write.
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      // The check over 0 to the right size comes before the loop, which then writes the backing
      // array without further checks of its own.
      lft.checkIndex(0, rghtLen);
      // The plain getters are tried first; if their pair is valid, no volatile access happens.
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // An invalid pair is replaced by volatile re-reads of both values, looping with no limit
      // until validateBlock passes.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      // The element start address inside the block is derived from the long position; right
      // element i sits at that address plus i.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        // A float holds ints exactly only up to 2^24 in magnitude, so larger ones round when
        // widened: 16777217 becomes 16777216.0f before being added.
        lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only right values above zero: left 2.0 with right 3 gives 5.0, and with right -3 it stays
   * 2.0.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only right values below zero: left 2.0 with right -3 gives -1.0, and with right 3 it
   * stays 2.0.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right int from the left float at the same index, e.g. left 2.0 minus right 3
   * gives -1.0.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right values, since Math.max(0, v) turns negatives into 0: left 2.0
   * with right 3 gives -1.0, and with right -3 it stays 2.0.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right values, so the left grows: left 2.0 with right -3 gives 5.0, and
   * with right 3 it stays 2.0.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first size() left floats with the right ints, subject to the same rounding
   * above 2^24; later left elements are untouched.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Reports any two vectors as unequal without reading them or taking a fence.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int and long operators are rejected for this pairing with UnsupportedOperationException.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Double operators are rejected here as well; applyAsFloat is the only apply method carried out
   * for a float left vector.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Sets each left element to operator(left element, right int), first trying the block and
   * position from one plain read.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      final long rghtPosition = rght.getPosition();
      // Fast path: the first plain pair is valid, so the loop runs without volatile reads.
      if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final float[] lftArray = lft.getUnderlying();
        for (int i = 0; i < rghtLen; i++) {
          applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
      } else {
        // The slow path takes a second fence while this one is still held, and this outer fence is
        // released only after it returns.
        slowApplyAsFloat(left, right, operator);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Runs the same loop as applyAsFloat, but retries volatile reads until a valid block is found;
   * it repeats the casts and the index check itself.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayFloatVector lft = (ArrayFloatVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The left float is the first operand and the right int the second; with an adding operator,
   * left 2.5 and right 4 give 6.5. The caller must keep i below the right size and within the left
   * array.
   */
  public static void applyOperation(int i, FloatBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, float[] lftArray) {
    lftArray[i] = operator.applyAsFloat(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
  }

}
