/*
 * Adds, subtracts, copies, compares or combines long values from a block-backed vector (right)
 * into a plain long-array vector (left), writing results in place into the left array. Each
 * operation follows one path. It casts both arguments and calls checkIndex on the left with 0 and
 * the right size. It then takes a block and position pair from the right and, if validateBlock
 * rejects it, rereads both through the volatile getters until a pair is accepted. The accepted
 * position becomes a start offset in the block, and left element i is paired with block element
 * offset plus i. Only the long operator form is supported; the int, double and float forms throw
 * UnsupportedOperationException.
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
 * Implements the binding between {@link ArrayLongVector} and a block vector containing
 * {@link ArrayLongVector}.
 *
 */
public class ArrayBlockLongToArrayLongVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // The casts throw ClassCastException when the arguments are of other classes; the block
    // vector's element type argument is not checked at runtime because of erasure.
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // The plain getters are tried first, and only when that pair fails validation does the loop
    // spin on the volatile getters. Each pass assigns the block before the position, since Java
    // evaluates arguments left to right. The loop has no bound, so it keeps spinning for as long
    // as validateBlock rejects the pair.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    // This is the offset of the right vector's first element inside the block; right element i is
    // read at this offset plus i.
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    // Only the first rghtLen slots of the left array are written, and any further slots keep their
    // values. Long addition wraps silently on overflow.
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] = lftArray[i] + rghtBlock.readLong(rghtBlockAddr + i);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Negative right values are clamped to zero, so only positive ones add: left 1 with right 3
      // gives 4, while left 1 with right -2 stays 1.
      lftArray[i] = lftArray[i] + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Positive right values are clamped to zero, so only negative ones add: left 5 with right -2
      // gives 3, while left 5 with right 4 stays 5.
      lftArray[i] = lftArray[i] + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] = lftArray[i] - rghtBlock.readLong(rghtBlockAddr + i);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Only positive right values are subtracted: left 5 with right 2 gives 3, while left 5 with
      // right -2 stays 5.
      lftArray[i] = lftArray[i] - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Subtracting min(0, value) removes only negative values, which raises the left: left 5 with
      // right -2 gives 7, while left 5 with right 3 stays 5.
      lftArray[i] = lftArray[i] - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // This overwrites rather than combines; left elements past the right size keep their earlier
      // values.
      lftArray[i] = rghtBlock.readLong(rghtBlockAddr + i);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Differing sizes return false before any cast or block read, so a left vector longer than the
    // right is never equal to it.
    if (right.size() != left.size()) {
      return false;
    }
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // The method returns at the first differing element. If the sizes match and no element
      // differs, including when both vectors are empty, the result is true.
      if (rghtBlock.readLong(rghtBlockAddr + i) != lftArray[i]) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    // Unlike the other operations, a pair rejected on the first read is not retried here. The
    // whole call is handed to slowApplyAsLong, which repeats the casts, checkIndex and the first
    // read before spinning on the volatile getters.
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      slowApplyAsLong(left, right, operator);
      return;
    } else {
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    }
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * This is the retrying form of applyAsLong and follows the same path as the arithmetic methods;
   * the operator is applied once per element in index order.
   */
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final IBlockVector<ArrayLongVector> rght = (IBlockVector<ArrayLongVector>) right;
    final ArrayLongVector lft = (ArrayLongVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    ArrayLongVector rghtBlock = rght.getBlock();
    long rghtPosition = rght.getPosition();
    if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
      while (!ABlockVector.validateBlock(
          rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
        // do loop again
      }
    }
    final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
    final long[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
    }
  }

  /**
   * Applies the operator with the left element as its first argument and the right block element
   * as its second, storing the result into the left array; with subtraction, left 5 and right 2
   * give 3. Both loops share this per-element step, and any range check rests on the caller's
   * checkIndex call and Java array bounds.
   */
  public static void applyOperation(
      int i,
      LongBinaryOperator operator,
      ArrayLongVector rghtBlock,
      int rghtBlockAddr,
      final long[] lftArray) {
    lftArray[i] = operator.applyAsLong(lftArray[i], rghtBlock.readLong(rghtBlockAddr + i));
  }
}
