/*
 * Element-wise integer arithmetic, copy, comparison and operator application where the left vector
 * is block-backed by a BufferIntegerVectorBlock and the right by an ArrayIntegerVector, with every
 * write landing in the left vector. Each operation casts both arguments, passes 0 and the right
 * vector's size to the left vector's checkIndex, then reads each vector's block and position. If
 * validateBlock rejects a plainly read pair, the operation re-reads both through the volatile
 * getters until a pair passes. Positions are turned into int block offsets with getBlockPosition,
 * and the loop walks the right vector's length. applyAsInt hands an invalid plain read to
 * slowApplyAsInt instead of retrying inline; the long, double and float variants always throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The right vector's size is the loop bound in every method, so any left elements beyond that
 * length are neither read nor changed.
 */
public class ArrayBlockIntegerToBufferIntegerVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // The cast to IBlockVector is checked at runtime, but its type argument is not, so a vector
    // holding another block type fails only when getBlock's result is assigned below.
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    // With a size of 0 the element loop never runs, but checkIndex and the block reads and
    // validation below still happen.
    final int rghtLen = rght.size();
    // Runs before any block is read, so whatever checkIndex rejects for this range stops the call
    // before the left block is touched.
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The plain read is tried first; the volatile reads are only used when validateBlock rejects
    // this block and position pair.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        // Block and position are re-read together on each pass, so validateBlock always judges a
        // pair taken in the same pass rather than one stale half.
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    // Each long position becomes an int offset inside its block, so element i is found at offset
    // plus i on each side.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Accumulates into the left element; for example, a left value of 5 and a right value of 3
      // leave 8.
      lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Only non-negative right values count: a right value of -4 adds 0, and a right value of 7
      // adds 7.
      lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Only non-positive right values count: a right value of -4 adds -4, and a right value of 7
      // adds 0.
      lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Subtraction is done as adding the negation; under int wraparound, negating
      // Integer.MIN_VALUE gives Integer.MIN_VALUE again.
      lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Subtracts only the positive parts: a right value of 7 adds -7, and a right value of -4
      // adds 0.
      lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Subtracting a negative right value raises the left element: a right value of -4 adds 4,
      // while a right value of 7 adds 0.
      lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Overwrites rather than accumulates, so earlier left contents in this range are lost.
      lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Sizes are compared before the casts, so vectors of different lengths return false without
    // any cast or block read.
    if (right.size() != left.size()) {
      return false;
    }
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Stops at the first differing element; for example, right values 1,2,3 against left values
      // 1,9,3 return false at index 1.
      if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
        return false;
      }
    }
    // Also reached when both vectors are empty, so two empty vectors compare equal.
    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      // Unlike the other operations, a rejected plain read is not retried here; slowApplyAsInt
      // redoes the casts, checkIndex and both reads from the start.
      slowApplyAsInt(left, right, operator);
      return;
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // The right block already read is discarded, and the slow path reads both vectors again so
      // the pair it uses comes from its own reads.
      slowApplyAsInt(left, right, operator);
      return;
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      // Each element goes through the shared static helper, so the fast and slow paths apply the
      // operator identically.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    // Only int operators are handled by this binding; calling this variant always throws, naming
    // the concrete class in the message.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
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
   * The fallback for applyAsInt: same reads as the other operations, spinning on volatile reads
   * until each block and position pair passes validateBlock.
   */
  protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector<BufferIntegerVectorBlock>) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The check is repeated here because the block may have changed after applyAsInt's own read
    // failed.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rght.getBlockVolatile();
        rghtPosition = rght.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }
    BufferIntegerVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * The left element is read first and passed as the operator's first argument, the right element
   * as the second, and the result replaces the left element; for example, (a, b) -> a * b with
   * left 3 and right 4 writes 12.
   */
  public static void applyOperation(
      int i,
      IntBinaryOperator operator,
      ArrayIntegerVector rghtBlock,
      int rghtBlockAddr,
      BufferIntegerVectorBlock lftBlock,
      int lftBlockAddr) {
    lftBlock.writeInt(
        lftBlockAddr + i,
        operator.applyAsInt(
            lftBlock.readInt(lftBlockAddr + i), rghtBlock.readInt(rghtBlockAddr + i)));
  }
}
