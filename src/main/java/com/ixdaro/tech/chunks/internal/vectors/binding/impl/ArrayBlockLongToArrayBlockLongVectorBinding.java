/*
 * Element-wise arithmetic between two block vectors of longs, writing each result into the left
 * vector. Each method casts both arguments to block vectors with ArrayLongVector blocks, reads the
 * right vector's size and asks the left vector to check the range from 0 to that size. It then
 * fetches each vector's block and position, re-reading both through the volatile getters in a busy
 * loop until ABlockVector.validateBlock accepts the pair. ABlockVector.getBlockPosition turns each
 * position into an offset inside its block, and one loop walks both blocks from those offsets for
 * the right vector's length. applyAsLong tries the plain reads once and hands off to
 * slowApplyAsLong, which does the retrying, when either pair fails validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between two block vectors of longs whose blocks are {@link ArrayLongVector}s.
 */
public class ArrayBlockLongToArrayBlockLongVectorBinding extends AVectorBinding {
  /**
   * Adds each right entry to the matching left entry in place; only the first right.size() entries
   * of the left vector change, so any longer tail of the left vector keeps its values.
   */
  @Override
  public void plus(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    // The right vector's length drives the whole pass; the left vector's own size is never read
    // here.
    final int rghtLen = rght.size();

    // Called with the right length before any block is fetched, so whatever range check the left
    // vector performs runs before any entry is written.
    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // The plain reads are tried first, and the loop is entered only when validateBlock rejects
    // them; it then re-reads the volatile block and position together on every turn until a valid
    // pair is seen, with no bound on the number of turns.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    // The left pair is fetched only after the right pair has been accepted, and the same retry
    // rule applies to it.
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    // Positions are longs while block offsets are ints; getBlockPosition gives the int start
    // offset inside each block, and the loop adds i to it.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Both vectors advance by the same index, so right entry k lands on left entry k; when the
    // right vector is empty nothing is written.
    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Adds only positive right entries: right values 5 and -3 become 5 and 0 under Math.max, so the
   * first left entry grows by 5 and the second is unchanged.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Adds only negative right entries: right values 5 and -3 become 0 and -3 under Math.min, so
   * only the second left entry changes, by -3.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Subtracts by adding the negated right entry through addLong, so a left value of 10 with a
   * right value of 4 becomes 10 + (-4) = 6.
   */
  @Override
  public void minus(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Subtracts only positive right entries: right 4 adds -max(0, 4) = -4, while right -2 adds -0 =
   * 0, leaving that left entry unchanged.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, -Math.max(0L, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Subtracts only negative right entries, which raises the left value: right -3 adds -min(0, -3)
   * = 3, while right 4 adds 0.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.addLong(lftBlockAddr + i, -Math.min(0L, rghtBlock.readLong(rghtBlockAddr + i)));
    }
  }

  /**
   * Overwrites the first right.size() left entries with writeLong instead of adding to them; left
   * entries past that length keep their old values.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      lftBlock.writeLong(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  /**
   * Compares the two vectors entry by entry once the sizes match; it returns false at the first
   * differing long and true for two empty vectors, since the loop never runs.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    // The sizes are compared before the casts, so vectors of different lengths return false
    // without any block being fetched.
    if (right.size() != left.size()) {
      return false;
    }
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      if (rghtBlock.readLong(rghtBlockAddr + i) != lftBlock.readLong(lftBlockAddr + i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The int, double and float variants throw UnsupportedOperationException; this binding applies
   * only long operators.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies the operator to each pair of entries and stores the result in the left vector, trying
   * the plain block reads only once.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    // On a failed validation the fast path drops its reads and restarts in slowApplyAsLong, which
    // repeats the size read, the range check and the fetches before retrying through the volatile
    // getters.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsLong(left, right, operator);
      return;
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    // Nothing has been written yet at this point, so restarting here cannot apply the operator to
    // any entry twice.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsLong(left, right, operator);
      return;
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Retrying counterpart of applyAsLong, with the same traversal; a pair that fails validation is
   * re-read through the volatile getters until it is accepted, instead of the method returning.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;

    final int rghtLen = rght.size();

    lft.checkIndex(0, rghtLen);

    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();

    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {}
    }

    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {}
    }

    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Computes operator(left entry, right entry) at offset i and writes the result back to the left
   * block. The left value is the first operand, so a subtracting operator with left 10 and right 4
   * stores 6, not -6.
   */
  public static void applyOperation(int i, LongBinaryOperator operator, ArrayLongVector rghtBlock, int rghtBlockAddr, ArrayLongVector lftBlock, int lftBlockAddr) {
    lftBlock.writeLong(lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtBlock.readLong(rghtBlockAddr + i)));
  }
}
