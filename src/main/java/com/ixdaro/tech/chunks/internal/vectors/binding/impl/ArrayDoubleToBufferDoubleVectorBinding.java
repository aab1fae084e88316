/*
 * Applies element-wise arithmetic, copying, comparison and operator application where right is a
 * vector backed by a double array and left is a block vector whose doubles live in a buffer block;
 * left is updated in place. Each method casts the pair, range-checks left against right's size and
 * then resolves left's current block and position. It first tries a plain read, and when that pair
 * fails validateBlock, it repeats volatile reads until a pair validates. getBlockPosition reduces
 * the position to an int offset, and element i of right maps to that offset plus i in the block.
 * Subtractions add the negated value through addDouble, and the double operator path moves its
 * retry loop into a separate slower method.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized implementations of instance vector binding operations on the following type pair:
 * <ul>
 * <li>{@link com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector array double
 * vector}</li>
 * <li>{@link com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVector buffer
 * double vector block}</li>
 * </ul>
 */
public class ArrayDoubleToBufferDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    // Checked before the block is resolved, so if this throws, nothing in left has been touched.
    lft.checkIndex(0, rghtLen);
    // Block and position are read as a pair and validated together, because the offset computed
    // below only has meaning inside the block it was read with; plain reads serve the common case.
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // Volatile reads fetch the latest block and position; both are re-read and revalidated on
      // every pass, and the loop exits only once validateBlock accepts the pair.
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    // Converts the long position into the int offset of left's first element within lftBlock; all
    // index arithmetic below is relative to it.
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Accumulates into the buffer at offset plus i; for example, offset 8 and i 2 touch slot 10.
      lftBlock.addDouble(lftBlockAddr + i, rghtArray[i]);
    }
  }

  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Only non-negative right values are added; a right value of -3 adds 0.
      lftBlock.addDouble(lftBlockAddr + i, Math.max(0.0, rghtArray[i]));
    }
  }

  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Only negative right values are added: right 2 adds 0, and right -3 adds -3.
      lftBlock.addDouble(lftBlockAddr + i, Math.min(0.0, rghtArray[i]));
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Subtraction is done by adding the negation, so left 5 and right 2 become 5 + (-2) = 3.
      lftBlock.addDouble(lftBlockAddr + i, -rghtArray[i]);
    }
  }

  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Negating max(0, r) subtracts only positive parts: right 2 adds -2, and right -3 adds -0.0,
      // which leaves left 5 at 5.
      lftBlock.addDouble(lftBlockAddr + i, -Math.max(0.0, rghtArray[i]));
    }
  }

  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Negating min(0, r) turns a negative right value into an increase: right -3 adds 3, and
      // right 2 adds -0.0.
      lftBlock.addDouble(lftBlockAddr + i, -Math.min(0.0, rghtArray[i]));
    }
  }

  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // writeDouble overwrites the slot instead of accumulating, which is what separates copyFrom
      // from plus.
      lftBlock.writeDouble(lftBlockAddr + i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    // A size mismatch returns false before the casts, the range check or the block lookup.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Compares the bit patterns of the buffered value and the array value: NaN matches NaN, and
      // 0.0 does not match -0.0.
      if (Double.doubleToLongBits(rghtArray[i]) != Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only the double operator form is supported for this pair; the int, long and float variants
   * always throw.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // Unlike the other methods, a failed first validation hands the whole call to
    // slowApplyAsDouble, which repeats the casts and range check and then retries until the block
    // validates; no element has been changed at that point.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      this.slowApplyAsDouble(left, right, operator);
      return;
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Each step reads the left slot, applies operator(left, right) and writes the result back;
      // for example, with Math::max, left 1 and right 4 store 4.
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Apply the given {@code operator} on the array of doubles
   *
   * @param left Left hand side operand
   * @param right Right hand side operand
   * @param operator The operator to apply
   */
  protected void slowApplyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    // Follows the same steps as the fast path in applyAsDouble but runs the volatile retry loop
    // inline; because it is protected, a subclass can override how an invalid first read is
    // handled.
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final double rghtArray[] = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Apply an operator on two double vectors, the rhs being an array doubles and the lhs being a
   * double vector block on a buffer.
   *
   * @param i The index in the {@code rghtArray} and {@code lftBlock} to process
   * @param operator The operator to apply
   * @param rghtArray The array of doubles to apply the operator on
   * @param lftBlock The block of doubles to apply the operator on
   * @param lftBlockAddr The address to add to i to reach the right position in lftBlock
   */
  public static void applyOperation(final int i, final DoubleBinaryOperator operator,
      final double[] rghtArray, final BufferDoubleVectorBlock lftBlock, final int lftBlockAddr) {
    // The read and the write are two separate calls on lftBlock at lftBlockAddr + i, while i
    // indexes rghtArray directly; callers must keep i below right's size after range-checking
    // left.
    lftBlock.writeDouble(lftBlockAddr + i, operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rghtArray[i]));
  }
}
