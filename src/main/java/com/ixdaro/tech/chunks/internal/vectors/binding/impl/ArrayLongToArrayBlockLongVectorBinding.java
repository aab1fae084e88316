/*
 * Applies element-wise arithmetic, copying, comparison and a caller-supplied long operator from an
 * ArrayLongVector (right) onto a block-backed long vector (left). The left's values live in a
 * shared ArrayLongVector block, starting at an offset derived from the left vector's position.
 * Each method casts both operands and passes the right length to the left's checkIndex. It then
 * resolves a block and position pair that ABlockVector.validateBlock accepts, turns the position
 * into an int offset and walks indexes 0 to size minus one. The mutating methods write only into
 * the left block and only read the right array.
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
 * The right cast throws ClassCastException unless the right operand is an ArrayLongVector; the
 * IBlockVector cast is unchecked, so only the interface is verified there, not the type of its
 * block.
 */
public class ArrayLongToArrayBlockLongVectorBinding extends AVectorBinding {

  /**
   * Adds right[i] into the left slot at block offset base + i through addLong, so the left keeps
   * its own values and accumulates the right ones.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    // Runs before any block is read, so whatever checkIndex enforces for the range starting at 0
    // with the right's length is checked before the left is touched.
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    // The first read uses the plain getters; the volatile getters are only used when validateBlock
    // rejects this pair.
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // Block and position come from separate calls, so a concurrent change may pair a block with
      // a position that does not belong to it. The loop repeats both volatile reads until
      // validateBlock accepts the pair and never continues with a rejected pair, though it keeps
      // spinning for as long as validation fails.
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    // getBlockPosition gives the int offset of the left's first element inside the block; if it
    // yields 8 and the right holds 3 values, offsets 8, 9 and 10 are updated.
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // The bound is the right's length, so an empty right changes nothing and left slots past that
    // length keep their values.
    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, rghtArray[i]);
    }
  }

  /**
   * Adds only the positive part of each right value: Math.max(0, r) keeps 7 and turns -4 into 0,
   * so negative entries leave their left slot as it was.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, Math.max(0, rghtArray[i]));
    }
  }

  /**
   * Adds only the negative part: Math.min(0, r) keeps -4 and turns 7 into 0, so a left slot of 10
   * becomes 6 for -4 and stays 10 for 7.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, Math.min(0, rghtArray[i]));
    }
  }

  /**
   * Subtracts by adding the negated right value through addLong; in Java, negating Long.MIN_VALUE
   * gives Long.MIN_VALUE again.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, -rghtArray[i]);
    }
  }

  /**
   * Subtracts only positive right values because the added amount is -max(0, r): r = 5 takes 5
   * from the slot, while r = -3 adds 0.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, -Math.max(0, rghtArray[i]));
    }
  }

  /**
   * Subtracts only negative right values because the added amount is -min(0, r): r = -3 raises the
   * slot by 3, while r = 5 adds 0.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.addLong(lftBlockAddr + i, -Math.min(0, rghtArray[i]));
    }
  }

  /**
   * Overwrites the left slots at base + i with writeLong instead of accumulating; only as many
   * slots as the right holds are replaced.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      lftBlock.writeLong(lftBlockAddr + i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    // Sizes are compared before any cast, so operands of different length return false without
    // being cast or index-checked.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      // Returns at the first slot whose block value differs from the right value; when both sizes
      // are 0 the loop does not run and the result is true.
      if (rghtArray[i] != lftBlock.readLong(lftBlockAddr + i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fast path: the plainly read block and position are used only if validateBlock accepts them on
   * the first try; otherwise the whole call is delegated.
   */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    final long lftPosition = lft.getPosition();

    // Directly use blocks if possible
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      // Returning right after the delegate means the operator is not applied a second time to any
      // element; slowApplyAsLong repeats the cast and the index check, then retries with volatile
      // reads.
      slowApplyAsLong(left, right, operator);
      return;
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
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
   * Runs the same element loop as applyAsLong, but first re-reads block and position until
   * validateBlock accepts them, so it only reaches the loop with a validated pair.
   */
  protected void slowApplyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<ArrayLongVector> lft = (IBlockVector<ArrayLongVector>) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    ArrayLongVector lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();

    // Re-read block and position with volatile reads until they are consistent
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }
    final long[] rghtArray = rght.getUnderlying();
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lftBlock, lftBlockAddr);
    }
  }

  /**
   * Reads the left slot lftBlockAddr + i, passes it as the first operand and rghtArray[i] as the
   * second, then writes the result back. The read and the write are separate calls on the block.
   * With (a, b) -> a * b, a slot of 6 and a right value of 3 become 18.
   */
  public static void applyOperation(
      final int i,
      final LongBinaryOperator operator,
      final long[] rghtArray,
      final ArrayLongVector lftBlock,
      final int lftBlockAddr) {
    lftBlock.writeLong(
        lftBlockAddr + i, operator.applyAsLong(lftBlock.readLong(lftBlockAddr + i), rghtArray[i]));
  }
}
