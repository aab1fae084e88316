/*
 * Applies element-wise arithmetic from a long-array vector into a vector that is read and written
 * as longs, changing the left vector in place. Right is cast to ArrayLongVector and its backing
 * array is indexed directly. Left is converted to a random-access AVector and accessed through
 * readLong and writeLong. Only the first right.size() elements are written. This is the only one
 * of the three bindings where equals compares contents and where applyAsLong is supported.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayLongToDirectLongVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    // Left is used through its random-access view, so every method reads and writes elements by
    // index on the returned AVector rather than on left itself.
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // The range 0 up to right's length is passed to checkIndex once, before the loop writes
    // anything; with an empty right the loop does nothing.
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // long addition wraps without error: Long.MAX_VALUE + 1 is stored as Long.MIN_VALUE.
      lft.writeLong(i, lft.readLong(i) + rghtArray[i]);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Negative elements contribute zero: right {-3, 5} adds 0 and then 5.
      lft.writeLong(i, lft.readLong(i) + Math.max(0, rghtArray[i]));
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only negative elements are added: right {-3, 5} adds -3 and then 0.
      lft.writeLong(i, lft.readLong(i) + Math.min(0, rghtArray[i]));
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      lft.writeLong(i, lft.readLong(i) - rghtArray[i]);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Only positive elements are subtracted: right {-3, 5} subtracts 0 and then 5.
      lft.writeLong(i, lft.readLong(i) - Math.max(0, rghtArray[i]));
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Subtracting min(0, x) removes only negatives and raises left: -3 adds 3, and 5 changes
      // nothing.
      lft.writeLong(i, lft.readLong(i) - Math.min(0, rghtArray[i]));
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Stores each long as it is, with no conversion; left elements past right's length are left
      // untouched.
      lft.writeLong(i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Differing sizes return false before any cast or element read; with equal sizes, checkIndex
    // then covers every index the loop reads.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Returns at the first differing index. Two empty vectors compare equal because the loop
      // never runs.
      if (rghtArray[i] != lft.readLong(i)) {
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

  /**
   * Only the LongBinaryOperator variant works; the int, double and float variants throw with this
   * class's name in the message.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
        // Each element goes through the shared static step, the same one slowApplyAsLong uses.
        applyOperation(i, operator, rghtArray, lft);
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

  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      applyOperation(i, operator, rghtArray, lft);
    }
  }

    /**
     * Typed on IVector so it can be called with any vector. It passes left's current long and
     * right's element to the operator and stores the result at i: for Math::max with left 3 and
     * right 7, it writes 7.
     */
    public static void applyOperation(
    int i,
    LongBinaryOperator operator,
    long[] rghtArray,
    IVector lft) {
    lft.writeLong(
      i,
      operator.applyAsLong(
        lft.readLong(i),
        rghtArray[i]));
  }
}
