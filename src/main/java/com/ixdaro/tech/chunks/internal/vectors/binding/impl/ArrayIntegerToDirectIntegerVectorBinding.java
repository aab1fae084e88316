/*
 * Adds, subtracts, copies, compares or combines the int elements of an ArrayIntegerVector (the
 * right operand) with the int elements of a left vector. Except for equals, every bulk method
 * changes left in place. Each method casts right and the random-access view of left, and calls
 * checkIndex from 0 for the right length. It then reads and writes left through readInt and
 * writeInt for each index below that length, leaving later left elements untouched. All arithmetic
 * is int arithmetic and wraps on overflow. Of the operator methods only applyAsInt does work,
 * through the static applyOperation; the long, double and float variants throw
 * UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** {@link IVectorBinding} for {@link ArrayIntegerVector} to {@link AVector}. */
public class ArrayIntegerToDirectIntegerVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // A right operand of any other vector type fails here with ClassCastException, before left is
    // touched.
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // The range check runs before the loop, so if it throws, no left element has been rewritten.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // int addition wraps: left Integer.MAX_VALUE plus right 1 is written as Integer.MIN_VALUE.
      lft.writeInt(i, lft.readInt(i) + rghtArray[i]);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Negative right values add 0: right {3, -2} into left {1, 1} gives {4, 1}.
      lft.writeInt(i, lft.readInt(i) + Math.max(0, rghtArray[i]));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only negative right values are added: right {3, -2} into left {1, 1} gives {1, -1}.
      lft.writeInt(i, lft.readInt(i) + Math.min(0, rghtArray[i]));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      lft.writeInt(i, lft.readInt(i) - rghtArray[i]);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only positive right values are subtracted: right {3, -2} against left {1, 1} gives {-2,
      // 1}.
      lft.writeInt(i, lft.readInt(i) - Math.max(0, rghtArray[i]));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Subtracting min(0, v) lifts left by the size of a negative value: right {3, -2} against
      // left {1, 1} gives {1, 3}. For v = Integer.MIN_VALUE the subtraction wraps, so left 0 stays
      // Integer.MIN_VALUE.
      lft.writeInt(i, lft.readInt(i) - Math.min(0, rghtArray[i]));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Old left values are not read; each covered slot becomes the right int as is.
      lft.writeInt(i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
      // Sizes are compared before either cast, so vectors of different length return false even
      // when right is not an ArrayIntegerVector.
      if (right.size() != left.size()) {
          return false;
      } else {
        final ArrayIntegerVector rght = (ArrayIntegerVector) right;
        AVector lft = (AVector) left.toRandomAccessVector();
        final int rghtLen = rght.size();
        // With the sizes already equal, this check covers every index the loop reads.
        lft.checkIndex(0, rghtLen);
        final int[] rghtArray = rght.getUnderlying();
        for (int i = 0; i < rghtLen; i++) {
            // The loop returns at the first differing index. Two empty vectors skip it and reach
            // true.
            if(rghtArray[i] != lft.readInt(i)) {
                return false;
            }
        }
      }
      return true;
  }

  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lft);
    }
  }

  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }



  /**
   * Follows the same path as applyAsInt: cast, range check, then applyOperation for each index
   * below the right length.
   */
  protected void slowApplyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lft);
    }
  }

  /**
   * The operator gets the left value first and the right int second, so (a, b) -> a - b with left
   * 5 and right 2 writes 3. Nothing here checks i, so direct callers must keep it in range.
   */
  public static void applyOperation(final int i, final IntBinaryOperator operator, final int[] rghtArray, final IVector lft) {
    lft.writeInt(i, operator.applyAsInt(lft.readInt(i), rghtArray[i]));
  }
}
