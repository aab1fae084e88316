/*
 * Adds, subtracts, copies or combines a vector of longs, held in a buffer block, into a vector of
 * floats held in raw memory. The result is written over the left vector in place, element by
 * element. Each operation acquires a fence and casts the two vectors to their block types. It
 * bounds the left by the right's length, then reads each side's block and position, retrying with
 * volatile reads until validateBlock accepts the pair. The right is read by index through
 * readLong, and the left by a raw address that advances 4 bytes per float through UNSAFE.
 * applyAsFloat differs in one way: when a first plain read fails validation, it hands off to
 * slowApplyAsFloat instead of spinning.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method here treats left as a block vector of DirectFloatVectorBlock and right as one of
 * BufferLongVectorBlock; the generic casts are unchecked, so a vector with another block type only
 * fails where its block is first assigned to the typed local.
 */
public class BufferLongToDirectFloatVectorBinding extends AVectorBinding {

  /**
   * Computes left[i] += right[i] for i below the right's size; each long is converted to float, so
   * large values round, e.g. 16777217 is added as 16777216. With left [1.5, 2] and right [3, -4]
   * the left becomes [4.5, -2].
   */
  @Override
  public void plus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      // Bounds the left against the right's length before any raw write, because the loop below
      // writes rghtLen floats through UNSAFE with no further checks; left elements past rghtLen
      // are left untouched.
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Block and position are read separately, so a plain read may pair a block with a position
      // from another state; on a mismatch this spins, without limit, on volatile rereads of both
      // until validateBlock accepts them.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // The left vector gets the same plain-then-volatile validation, done after the right so each
      // pair is checked on its own.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      // The two sides are addressed differently: the right by an index into its block passed to
      // readLong, the left by a raw address from getPos that the loop steps in 4-byte float
      // strides.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      // An empty right gives rghtLen 0, so nothing is written, but the fence and validation still
      // run.
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += 4;
      }

    } finally {
      // acquireFence may hand back null, and release is only done when a fence was obtained; being
      // in finally, it also runs when checkIndex or a read throws.
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Adds only the positive parts of the right: Math.max(0, x) turns each negative long into 0.
   * With left 1, a right of 5 gives 6, and a right of -5 leaves 1.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Adds only the negative parts of the right through Math.min(0, x). With left 1, a right of -5
   * gives -4, and a right of 5 leaves 1.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Computes left[i] -= right[i], with each long converted to float before the subtraction; left
   * 10 and right 3 give 7.
   */
  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Subtracts only positive right values; negatives clamp to 0 and change nothing. With left 10, a
   * right of 3 gives 7, and a right of -3 leaves 10.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Subtracts Math.min(0, x), so only negative right values count, and subtracting them raises the
   * left. With left 10, a right of -3 gives 13, and a right of 3 leaves 10.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }


  /**
   * Overwrites the first rghtLen floats of the left with the right's longs converted to float,
   * ignoring the old left values; the left's tail past rghtLen keeps its contents.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Returns false for any pair of vectors without reading either of them.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, long and double operators are rejected here with UnsupportedOperationException naming the
   * runtime class; only the float operator form is carried out by this binding.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "
            + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "
            + this.getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "
            + this.getClass().getName());
  }

  /**
   * Runs operator(leftValue, rightValue) per element and stores the result in the left. When the
   * plain read of either side fails validation, it does not spin here; it delegates to
   * slowApplyAsFloat and returns.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The slow path acquires its own fence while this one is still held, and the return still
        // passes through this method's finally, which releases the outer fence.
        this.slowApplyAsFloat(left, right, operator);
        return;
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // The right pair has already passed validation here, yet the slow path rereads both sides
      // from scratch rather than reusing it.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        this.slowApplyAsFloat(left, right, operator);
        return;
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        // Uses the same per-element step as the slow path, so both paths give identical results
        // once the blocks are valid.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Repeats the whole sequence of applyAsFloat, including checkIndex, but retries invalid
   * block/position pairs with volatile rereads until they validate, and then runs the operator
   * loop.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      @SuppressWarnings("unchecked")
      final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
          // Just try again
        }
      }
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
          // Just try again
        }
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 4;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * Reads the current float at lftPos and the right's long at rghtBlockAddr + i, passes them to
   * the operator in that order, and writes the result back to lftPos. With the operator (a, b) ->
   * a * b, a left of 2 and a right of 3 store 6. Callers pass elements in index order 0 to n-1, so
   * a stateful operator sees them in that order.
   */
  public static void applyOperation(int i, FloatBinaryOperator operator, BufferLongVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
    UNSAFE.putFloat(lftPos, operator.applyAsFloat(
            UNSAFE.getFloat(lftPos), rghtBlock.readLong(rghtBlockAddr + i)));
  }


}
