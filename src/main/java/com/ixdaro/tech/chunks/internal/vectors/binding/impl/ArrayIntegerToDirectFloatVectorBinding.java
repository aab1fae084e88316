/*
 * Adds, subtracts, copies or combines the int elements of an ArrayIntegerVector (the right
 * operand) into the float elements of a left vector, changing the left vector in place. Each bulk
 * method casts right and the random-access view of left, and calls checkIndex from 0 for the right
 * length. It then rewrites left through readFloat and writeFloat for each index below that length,
 * leaving later left elements as they were. Arithmetic is done in float, so large ints can round.
 * Of the operator methods only applyAsFloat does work, through the static applyOperation; the int,
 * long and double variants throw UnsupportedOperationException.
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
public class ArrayIntegerToDirectFloatVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // A right operand that is not an ArrayIntegerVector fails here with ClassCastException, before
    // any write.
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // The range check precedes the loop, so if it throws, left is still unchanged.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // int plus float is evaluated in float, so ints above 2^24 in magnitude round: a right value
      // of 16777217 is added as 16777216.0f.
      lft.writeFloat(i, lft.readFloat(i) + rghtArray[i]);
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
      // Negative right values contribute 0: right {3, -2} added to left {1.0f, 1.0f} gives {4.0f,
      // 1.0f}.
      lft.writeFloat(i, lft.readFloat(i) + Math.max(0, rghtArray[i]));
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
      // Positive right values contribute 0: right {3, -2} added to left {1.0f, 1.0f} gives {1.0f,
      // -1.0f}.
      lft.writeFloat(i, lft.readFloat(i) + Math.min(0, rghtArray[i]));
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
      lft.writeFloat(i, lft.readFloat(i) - rghtArray[i]);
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
      // Only positive right values are subtracted: right {3, -2} against left {1.0f, 1.0f} gives
      // {-2.0f, 1.0f}.
      lft.writeFloat(i, lft.readFloat(i) - Math.max(0, rghtArray[i]));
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
      // Subtracting min(0, v) raises left by the size of a negative value: right {3, -2} against
      // left {1.0f, 1.0f} gives {1.0f, 3.0f}.
      lft.writeFloat(i, lft.readFloat(i) - Math.min(0, rghtArray[i]));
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
      // The int is converted to float when it is written, with the same rounding above 2^24; old
      // left values are not read.
      lft.writeFloat(i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
   * Takes the same path as applyAsFloat: cast, range check, then applyOperation for each index
   * below the right length.
   */
  protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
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
   * Passes the left value first and the right int second, so for (a, b) -> a - b, left 5.0f and
   * right 2 write 3.0f. No bounds check is made here, so direct callers must keep i valid.
   */
  public static void applyOperation(final int i, final FloatBinaryOperator operator, final int[] rghtArray, final IVector lft) {
    lft.writeFloat(i, operator.applyAsFloat(lft.readFloat(i), rghtArray[i]));
  }
}
