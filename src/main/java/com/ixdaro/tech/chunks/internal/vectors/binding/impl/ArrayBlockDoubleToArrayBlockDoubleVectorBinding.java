/*
 * Applies element-wise operations from a right vector of doubles onto a left vector of doubles,
 * both stored as blocks of type ArrayDoubleVector, and changes the left vector in place. Each
 * method casts both arguments to IBlockVector, takes the length from the right vector, and calls
 * checkIndex on the left vector with that length. It then reads each side's block together with
 * its position, converts the position into an int offset inside the block, and loops over that
 * many elements. The plus and minus variants accumulate with addDouble, copyFrom overwrites with
 * writeDouble, equals compares bit patterns, and applyAsDouble passes each pair of values to a
 * caller-supplied operator. The int, long and float apply variants throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between a {@link IVector} (first element) containing {@link ArrayDoubleVector} block
 * type and a {@link IVector} (second element) containing {@link ArrayDoubleVector} block type.
 */
public class ArrayBlockDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {
  /** {@inheritDoc} */
  @Override
  public void plus(final IVector left, final IVector right) {
    // These casts are unchecked because of generic erasure. A right argument that is not an
    // IBlockVector fails here with ClassCastException. A block of the wrong runtime type only
    // fails when getBlock's result is assigned to an ArrayDoubleVector.
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    // The length always comes from the right vector, so only the first len elements of the left
    // vector are read or written. Any exception from checkIndex is raised before anything is
    // written.
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    // The block and the position are used together, with the position indexing into the block, so
    // they must form a consistent pair. The plain getters are tried first. Only if validateBlock
    // rejects that pair does the loop keep rereading both through the volatile getters until it
    // accepts one.
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    // The left vector gets the same pair read as the right one. Its block is the one that receives
    // the writes.
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    // Element i of each vector lives at its block offset plus i. For example, with offset 10 and
    // len 3, the loop touches block indices 10, 11 and 12.
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // This accumulates into the existing left value rather than replacing it. For example, a
      // left value of 1.5 plus a right value of 2.0 stores 3.5.
      lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // The literal 0 is promoted to 0.0, so negative right values contribute nothing. For
      // example, -3.0 adds 0.0 and 4.0 adds 4.0. A NaN right value still propagates, because
      // Math.max returns NaN.
      lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // This mirrors plusPositiveValues: positive right values contribute 0.0. For example, 5.0
      // adds nothing and -3.0 adds -3.0.
      lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void minus(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // Subtraction is done by adding the negated right value, so the same addDouble path serves
      // both plus and minus.
      lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // This subtracts only the positive part of the right value. For example, 4.0 adds -4.0,
      // while -3.0 adds -0.0 and leaves the left value as it was.
      lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // This subtracts only the negative part of the right value. For example, -3.0 adds 3.0,
      // while a positive value adds -0.0.
      lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readDouble(rghtBlockAddr + i)));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; i++) {
      // writeDouble overwrites instead of accumulating. Left elements at or beyond len keep their
      // previous values.
      lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readDouble(rghtBlockAddr + i));
    }
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    // The sizes are compared before any cast or block read, so vectors of different lengths return
    // false without touching their blocks.
    if (right.size() != left.size()) {
      return false;
    }

    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Compare values bit by bit
    for (int i = 0; i < len; ++i) {
      // Double.doubleToLongBits maps every NaN to a single bit pattern, so NaN compares equal to
      // NaN here. It also keeps the signs of zero apart, so 0.0 and -0.0 are not equal. The loop
      // stops at the first mismatch.
      if (Double.doubleToLongBits(rghtBlock.readDouble(rghtBlockAddr + i))
          != Double.doubleToLongBits(lftBlock.readDouble(lftBlockAddr + i))) {
        return false;
      }
    }
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    // This binding only handles double values, so the integer, long and float operator variants
    // are rejected outright.
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /** {@inheritDoc} */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /** {@inheritDoc} */
  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    final ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    // The fast path reads each side only once with the plain getters and has no retry loop.
    final long rghtPosition = rghtVector.getPosition();
    // If the pair is rejected, the whole operation is handed to slowApplyAsDouble, which starts
    // over with its own reads and retry loops.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    // Read the current vector
    final ArrayDoubleVector lftBlock = lftVector.getBlock();
    final long lftPosition = lftVector.getPosition();
    // Nothing has been written by the time this fallback runs. Redoing the right-side read in the
    // slow path therefore has no visible effect.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; ++i) {
      // The operator receives the left value first and the right value second. Its result replaces
      // the left value.
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /** Slow version of {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)}. */
  protected void slowApplyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    // This follows the same steps as applyAsDouble, but uses the volatile retry loops so that it
    // always finishes with a validated block and position on each side. It is protected, so
    // subclasses can override the fallback.
    final IBlockVector<ArrayDoubleVector> rghtVector =
        (IBlockVector<ArrayDoubleVector>) right;
    final IBlockVector<ArrayDoubleVector> lftVector = (IBlockVector<ArrayDoubleVector>) left;
    final int len = rghtVector.size();
    lftVector.checkIndex(0, len);

    // Read the previous vector
    ArrayDoubleVector rghtBlock = rghtVector.getBlock();
    long rghtPosition = rghtVector.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      do {
        rghtBlock = rghtVector.getBlockVolatile();
        rghtPosition = rghtVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
    }

    // Read the current vector
    ArrayDoubleVector lftBlock = lftVector.getBlock();
    long lftPosition = lftVector.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lftVector.getBlockVolatile();
        lftPosition = lftVector.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    // Compute block address
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

    // Update left vector
    for (int i = 0; i < len; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
    }
  }

  /** Applies a vector operation on a value. */
  public static void applyOperation(
      final int i,
      final DoubleBinaryOperator operator,
      final ArrayDoubleVector rghtBlock,
      final int rghtBlockAddr,
      final ArrayDoubleVector lftBlock,
      final int lftBlockAddr) {
    // i is the index relative to the start of the vector, while both addresses are offsets inside
    // their blocks. For example, with operator (a, b) -> a * b, a left value of 2.0 and a right
    // value of 3.0, the method writes 6.0 at lftBlockAddr + i. The method is public and static, so
    // it needs no binding instance.
    lftBlock.writeDouble(
        lftBlockAddr + i,
        operator.applyAsDouble(
            lftBlock.readDouble(lftBlockAddr + i), rghtBlock.readDouble(rghtBlockAddr + i)));
  }
}
