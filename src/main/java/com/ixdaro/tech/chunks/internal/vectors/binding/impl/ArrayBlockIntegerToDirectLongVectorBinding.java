/*
 * Applies element-wise arithmetic where the right operand is a block vector backed by an
 * ArrayIntegerVector and the left operand is a random-access vector of longs that is updated in
 * place. Each operation reads right's block and packed position, and spins on the volatile getters
 * until ABlockVector.validateBlock accepts the pair. It turns the position into an int offset with
 * getBlockPosition and walks right's size, reading int slot offset+i and writing long slot i of
 * left. Of the operator-based methods only applyAsLong does work; it falls back to slowApplyAsLong
 * when the first plain read of block and position is rejected.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayBlockIntegerToDirectLongVectorBinding extends AVectorBinding {

  /**
   * Adds each right value into the left slot of the same index: readInt gives an int that is
   * widened to long before the addition, so the sum is computed in long arithmetic (left 10, right
   * -3 gives 7).
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    // Left is reached through its random-access form and cast to AVector for the range check and
    // the long reads and writes; right is reached only through its block.
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    // Range-checks left for right's size before right's block is read or anything is written, so a
    // length mismatch is reported before any partial update.
    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // The plain getters are tried first; only when validateBlock rejects that block/position pair
    // does the loop re-read both through the volatile getters, retrying until an accepted pair is
    // seen, so the offset below is never derived from a rejected pair.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    // The packed long position becomes an int offset into the block; with offset 5, right element
    // 0 is int slot 5 and element 3 is slot 8.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) + rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  /**
   * Adds Math.max(0, v) for each right value v, so only positive values contribute: v=6 adds 6 and
   * v=-4 adds 0.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  /**
   * Adds Math.min(0, v), so only negative values contribute: v=-4 adds -4 and v=6 adds 0.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  /**
   * Subtracts each right int, widened to long, from the left slot of the same index: left 10,
   * right -3 gives 13.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) - rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  /**
   * Subtracts Math.max(0, v): v=6 lowers left by 6, v=-4 leaves it unchanged.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  /**
   * Subtracts Math.min(0, v), so negative right values raise left: v=-4 adds 4 and v=6 changes
   * nothing.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, lft.readLong(i) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
    }
  }

  /**
   * Overwrites left slots 0 to size-1 with right's ints widened to long, ignoring the previous
   * left contents; left slots past right's size are not touched.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lft.writeLong(i, rghtBlock.readInt(rghtBlockAddr + i));
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fast path: when the first plain read of block and position is accepted, it applies the
   * operator directly without entering the spin loop.
   */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // A rejected first read hands over to slowApplyAsLong, which redoes the casts, the range check
    // and the read from the start rather than reusing the values read here.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsLong(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
    }
  }

  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Same walk as applyAsLong, but it spins on the volatile getters until validateBlock accepts a
   * pair, so it always finishes with an accepted block and offset.
   */
  protected void slowApplyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayIntegerVector> rght = (IBlockVector<ArrayIntegerVector>) right;
    final AVector lft = (AVector) left.toRandomAccessVector();

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayIntegerVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lft);
    }
  }

  /**
   * The operator receives the current left long first and the right int widened to long second,
   * and its result replaces left slot i; e.g. (a, b) -> a * b with left 3 and right 4 stores 12.
   */
  public static void applyOperation(
      final int i,
      final LongBinaryOperator operator,
      final ArrayIntegerVector rghtBlock,
      final int rghtBlockAddr,
      final IVector lft) {
    lft.writeLong(
        i, operator.applyAsLong(lft.readLong(i), rghtBlock.readInt(rghtBlockAddr + i)));
  }
}
