/*
 * Applies element-wise arithmetic from a long-array vector into a vector that is read and written
 * as floats, changing the left vector in place. Right is cast to ArrayLongVector and its backing
 * array is indexed directly. Left is converted to a random-access AVector and accessed through
 * readFloat and writeFloat. Only indices below right.size() change. Operators other than
 * FloatBinaryOperator are rejected, and cross-type equality is always false.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayLongToDirectFloatVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    // Left is used through its random-access view, so every method reads and writes elements by
    // index on the returned AVector rather than on left itself.
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // Called once with the exact range the loop writes, 0 up to right's length, before any element
    // changes; an empty right makes each method a no-op.
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // float plus long promotes the long to float, so the sum is computed in float precision: an
      // element of 16777217 (2^24 + 1) is added as 16777216.
      lft.writeFloat(i, lft.readFloat(i) + rghtArray[i]);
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
      // Negative elements are clamped to zero by the long overload of Math.max: right {-3, 5} adds
      // 0 and then 5.
      lft.writeFloat(i, lft.readFloat(i) + Math.max(0, rghtArray[i]));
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
      lft.writeFloat(i, lft.readFloat(i) + Math.min(0, rghtArray[i]));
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
      lft.writeFloat(i, lft.readFloat(i) - rghtArray[i]);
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
      lft.writeFloat(i, lft.readFloat(i) - Math.max(0, rghtArray[i]));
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
      // Subtracting min(0, x) removes only negatives and so raises left: -3 adds 3, and 5 changes
      // nothing.
      lft.writeFloat(i, lft.readFloat(i) - Math.min(0, rghtArray[i]));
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
      // Overwrites rather than accumulating; left elements at or beyond right's length keep their
      // previous values.
      lft.writeFloat(i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // A long vector is never considered equal to a float vector
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Unlike the double binding, a DoubleBinaryOperator is rejected here; only applyAsFloat performs
   * work.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
      "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    long[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
        // Each element goes through the shared static step, the same one slowApplyAsFloat uses, so
        // the two paths agree.
        applyOperation(i, operator, rghtArray, lft);
    }
  }

  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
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
     * Reads the current float at i as the first operand and passes the long element, converted to
     * the operator's float parameter, as the second. The result is written back to the same index:
     * for a+b with left 1.5 and right 2, it stores 3.5.
     */
    public static void applyOperation(
    int i,
    FloatBinaryOperator operator,
    long[] rghtArray,
    IVector lft) {
    lft.writeFloat(
      i,
      operator.applyAsFloat(
        lft.readFloat(i),
        rghtArray[i]));
  }
}
