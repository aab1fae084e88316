/*
 * Performs element-wise, in-place arithmetic in which a vector of longs held in direct memory
 * (left) is updated from a vector of ints held in a Buffer-backed block (right). Each implemented
 * operation takes the same path. It acquires a fence, casts both vectors to block vectors and
 * checks left against right's length. It then obtains a validated block and position pair for each
 * side, reads right's ints by index and writes left's longs through raw UNSAFE addresses 8 bytes
 * apart. Among the operator methods, only applyAsLong does work; the int, double and float
 * variants throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} between a vector storing data as a sequence of int in a
 * {@link java.nio.Buffer} and a vector storing data as a sequence of long in direct memory.
 *
 */
public class BufferIntegerToDirectLongVectorBinding extends AVectorBinding {

  /**
   * Adds each int of right, widened to long, onto the matching long of left, in place. The element
   * count is right's size, so left entries past that index keep their values. Long addition wraps
   * on overflow without error; for example Long.MAX_VALUE plus 1 becomes Long.MIN_VALUE.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // acquireFence may return null, which is why the finally block releases only a non-null fence.
    // The release runs even if a cast, the index check or a read throws.
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      // The generic block type is erased by these casts, so a vector whose block has another type
      // fails with ClassCastException only where getBlock's result is assigned below, not here.
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      // Left's range is checked against right's length before any memory is touched. The loop
      // below writes rghtLen longs through raw addresses with no further bounds check.
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // The plain reads of block and position may not form a matching pair. If validateBlock
      // rejects them, both are re-read together through the volatile getters until a pair passes.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Left's pair is validated the same way, on its own and only after right's pair has been
      // settled.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // rghtBlockAddr is an int index into right's buffer block and is advanced by i. lftPos is a
      // raw memory address and is advanced by 8 bytes, the size of a long, for each element.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      // Example: left [5, 7] and right [-3, 2] leave left as [2, 9], because each int is widened
      // to long before the add.
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Works like plus, except that Math.max clamps negative ints of right to 0, so they leave the
   * matching left value unchanged. Example: left 5 stays 5 with a right of -3 and becomes 9 with a
   * right of 4.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right value, since Math.min turns positives into 0.
   * Example: left 5 becomes 2 with a right of -3 and stays 5 with a right of 4.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each widened int of right from the matching long of left, in place, over right's
   * length. Example: left 5 minus a right of -3 gives 8. Long subtraction wraps on overflow.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right values, because Math.max turns negatives into 0. Example: left 5
   * becomes 1 with a right of 4 and stays 5 with a right of -3.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right values, which raises left. Math.min keeps -3 as -3, so left 5
   * becomes 8. A right of 4 becomes 0, and left stays 5.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            UNSAFE.getLong(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right-size longs of left with right's ints. Widening sign-extends, so -1
   * becomes -1L rather than 4294967295. Left entries past right's length keep their values.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos,
            rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, double and float operators are not supported between these two layouts; each such call
   * throws UnsupportedOperationException naming the runtime class.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Takes a LongBinaryOperator on a fast path. Unlike the other methods, it reads each block and
   * position once with the plain getters. If either pair fails validation, it hands the whole call
   * to slowApplyAsLong instead of retrying here.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsLong acquires its own fence, and this return still passes through the finally
        // below, which releases this method's outer fence. No element has been written yet, so the
        // slow path starts at index 0 and applies nothing twice.
        slowApplyAsLong(left, right, operator);
        return;
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // Right's pair was already valid here, but the slow path re-reads and validates both sides
        // from scratch.
        slowApplyAsLong(left, right, operator);
        return;
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        // Each call applies the operator to one left long and one right int. lftPos is advanced
        // here rather than inside applyOperation, which touches only the address it is given.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies operator on long vector elements, internal method for applyAsLong.
   *
   * @param left  Left {@link IVector} to change
   * @param right {@link IVector} to use on left one
   * @param operator operator to apply element by element
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    // Runs the same element loop as applyAsLong. Instead of falling back, it re-reads each side
    // through the volatile getters until that side's block and position validate.
    final Object fence = acquireFence();
    try {

      // Source vector
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>)right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 8;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Applies the operator to the long at {@code lftPos} and the i-th int of the right block,
   * storing the result at {@code lftPos}.
   */
  public static void applyOperation(int i, LongBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
    // The left long is the operator's first argument and the widened right int is the second, so
    // order matters for non-commutative operators. With (a, b) -> a - b, left 10 and right 3 store
    // 7, not -7. The result overwrites the left element, so lftPos must already address element i
    // of left.
    UNSAFE.putLong(
        lftPos,
        operator.applyAsLong(
            UNSAFE.getLong(lftPos),
            rghtBlock.readInt(rghtBlockAddr + i)));
  }

}
