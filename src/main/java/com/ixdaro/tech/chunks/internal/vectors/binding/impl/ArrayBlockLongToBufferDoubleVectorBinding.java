/*
 * Element-wise arithmetic from a vector of longs into a vector of doubles: left is the destination
 * block vector backed by a BufferDoubleVectorBlock, and right is the source block vector backed by
 * an ArrayLongVector. Each implemented operation runs the same sequence: cast both arguments, take
 * the element count from right, check it on left, and obtain for each side a block and position
 * pair that validateBlock accepts. It then turns each position into an int offset with
 * getBlockPosition and visits elements 0 to rghtLen - 1 at offset + i. Left elements at or past
 * rghtLen are never touched.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Keeps no fields, so every result depends only on the two vectors passed in and, for the applyAs
 * methods, the operator.
 */
public class ArrayBlockLongToBufferDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // Generics are erased, so these casts check only that the arguments are IBlockVector; a block
    // of the wrong type shows up later as a ClassCastException when getBlock's result is assigned
    // to the typed local.
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    // Right alone sets the element count. With zero the loop body never runs, but the block reads
    // and validation below still happen.
    final int rghtLen = rght.size();
    // Called on left before either block is read or written, so anything it rejects fails with
    // left unchanged.
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The plain getters are tried first. Only when validateBlock rejects that pair does the loop
    // switch to the volatile getters, reassigning block and position inside the same condition so
    // they are always validated together. The loop has no limit or pause and spins until a pair is
    // accepted.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // Left is resolved after right and by the same retry, but the two pairs are accepted
    // separately, not as one combined snapshot.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    // Offsets come from the positions that passed validation, so each offset belongs to the block
    // read with it.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // addDouble accumulates into the current left value instead of replacing it; for example,
      // left 1.5 plus right 2 leaves 3.5.
      lftBlock
          .addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Math.max with the int 0 and a long picks the long overload, so negatives add nothing:
      // right 7 adds 7, right -5 adds 0.
      lftBlock
          .addDouble(lftBlockAddr + i,
              Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Only negative parts are added: right -5 adds -5, right 7 adds 0.
      lftBlock
          .addDouble(lftBlockAddr + i,
              Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Subtraction is done by adding the negated long: left 10.0 with right 3 becomes 7.0.
      lftBlock
          .addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Only positive parts are subtracted: left 10.0 with right 3 becomes 7.0, with right -4
      // stays 10.0.
      lftBlock
          .addDouble(lftBlockAddr + i,
              -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Negating the non-positive part subtracts only negatives: left 10.0 with right -4 becomes
      // 14.0, with right 3 stays 10.0.
      lftBlock
          .addDouble(lftBlockAddr + i,
              -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // writeDouble overwrites, so the previous left values in the range are discarded rather than
      // combined.
      lftBlock
          .writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Returns false for every pair of arguments, including the same vector passed twice; no element
   * is read.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right,
      IntBinaryOperator operator) {
    // Every call throws before the vectors or operator are used, so left is never modified.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass()
            .getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right,
      LongBinaryOperator operator) {
    // Same as the int variant: always throws and leaves left untouched.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass()
            .getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right,
      DoubleBinaryOperator operator) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // Unlike the other methods, a rejected plain read does not spin here. Control passes to
    // slowApplyAsDouble, which repeats the casts, checkIndex and both reads from the start.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // The already accepted right pair is thrown away on this path; the slow path reads right
    // again.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Each element is handled by the shared static helper, so the fast and slow paths compute
      // identical values.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock,
          lftBlockAddr);
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right,
      FloatBinaryOperator operator) {
    // Always throws, like the int and long variants.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass()
            .getName());
  }

  /**
   * Fallback for applyAsDouble once a plain read has been rejected. Its steps match the arithmetic
   * methods: spin on the volatile getters until each pair validates, then apply the operator over
   * the same index range.
   */
  protected void slowApplyAsDouble(IVector left, IVector right,
      DoubleBinaryOperator operator) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(),
          rghtPosition = rght.getPositionVolatile())) {
        // empty loop
      }
    }
    BufferDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
          lftPosition = lft.getPositionVolatile())) {
        // empty loop
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; i++) {
      // Reached only after both pairs have passed validation, so the offsets match the blocks
      // handed to the helper.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock,
          lftBlockAddr);
    }
  }

  /**
   * The current left double is the operator's first operand and the right long its second, and the
   * result replaces the left element; with the operator (a, b) -> a * b, left 2.5 and right 4
   * become 10.0. At each index the read happens before the write, so only that element's own old
   * value feeds its new one.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator,
      ArrayLongVector rghtBlock, int rghtBlockAddr,
      BufferDoubleVectorBlock lftBlock, int lftBlockAddr) {
    // Being static, the helper uses no instance state; callers must pass offsets already derived
    // from validated positions.
    lftBlock
        .writeDouble(lftBlockAddr + i, operator
            .applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),
                rghtBlock.readLong(rghtBlockAddr + i)));
  }

}
