/*
 * Applies element-wise arithmetic from a block vector of longs (ArrayLongVector blocks) into a
 * block vector of doubles (ArrayDoubleVector blocks), writing straight into left's block. Each
 * operation range-checks left against right's size, then obtains block and packed position for
 * right and then for left. Each pair is validated separately with ABlockVector.validateBlock,
 * spinning on the volatile getters when the plain read is rejected. Both positions become int
 * offsets, and element i maps to slot rightOffset+i and slot leftOffset+i. Of the operator-based
 * methods only applyAsDouble does work; if either first plain read is rejected it restarts through
 * slowApplyAsDouble.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayBlockLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right long, converted to double, into the left double at the same index through
   * addDouble on left's block.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    // Unlike the random-access path, left is cast straight to a block vector here, because results
    // are written through left's own block at its own offset.
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    // Checks left for right's size before either block is read or any slot written, so a size
    // mismatch leaves left unchanged.
    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // Right's pair is settled first: plain getters, then the volatile spin if validateBlock
    // rejects them. Left is handled the same way below, each with its own retry loop.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Left's block and position are validated independently of right's; an accepted right pair
    // does not make left's pair acceptable, so both loops are needed.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    // The two offsets are independent: with right offset 2 and left offset 7, element 0 pairs
    // right slot 2 with left slot 7 and element 4 pairs slot 6 with slot 11.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      // The long argument is widened to double by assignment conversion, which is exact only up to
      // 2^53 in magnitude; larger longs are rounded to the nearest double before being added.
      lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Math.max(0, v) is evaluated in long arithmetic and the result converted to double: v=5 adds
   * 5.0 and v=-8 adds 0.0.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Math.min(0, v) keeps only negative right values: v=-8 adds -8.0 and v=5 adds 0.0.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Subtraction is expressed as adding the negated long, so left receives left + (-v); left 2.5
   * and right 4 gives -1.5.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Adds -Math.max(0, v): v=7 adds -7.0 and v=-3 negates 0 and adds 0.0, so only positive right
   * values lower left.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Adds -Math.min(0, v): v=-3 adds 3.0 and v=7 adds 0.0, so negative right values raise left.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Overwrites left's slots at its offset with right's longs converted to double using writeDouble
   * instead of addDouble, so the previous left contents do not affect the result.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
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

  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fast path that requires both first plain reads to be accepted; neither pair is re-read through
   * the volatile getters here.
   */
  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // Right's pair was rejected, so the whole operation is restarted in slowApplyAsDouble before
    // any slot is written.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Left's pair was rejected after right's was accepted; slowApplyAsDouble still re-reads
    // right's pair as well as left's instead of reusing the accepted one, so nothing from this
    // pass carries over.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Repeats applyAsDouble but with the spin loops, so it waits until both right's and left's pairs
   * are accepted and then applies the operator to every element.
   */
  protected void slowApplyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayDoubleVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(
          lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * The operator is called with the current left double first and the right long widened to double
   * second, and its result is written back to left slot lftBlockAddr+i; e.g. Math::max with left
   * 1.5 and right 3 stores 3.0.
   */
  public static void applyOperation(
      final int i,
      final DoubleBinaryOperator operator,
      final ArrayLongVector rghtBlock,
      final int rghtBlockAddr,
      final ArrayDoubleVector lftBlock,
      final int lftBlockAddr) {
    lftBlock.writeDouble(
        lftBlockAddr + i,
        operator.applyAsDouble(
            lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
  }
}
