/*
 * Applies element-wise arithmetic, copying, comparison and operator application where right is a
 * vector backed by a double array and left is any double vector reached through the view that its
 * toRandomAccessVector returns. Each method casts right, obtains that view and range-checks it
 * against right's size. It then reads and writes one element at a time with readDouble and
 * writeDouble, so indices 0 to right's size minus one are updated and any later elements keep
 * their values. Unlike the array and buffer pairings, no raw storage is accessed, so any left
 * whose view passes the AVector cast can be handled.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementations of instance vector binding operations on the following type pair:
 * <ul>
 * <li>{@link com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector array double
 * vector}</li>
 * <li>a double vector accessed through its random access view</li>
 * </ul>
 */
public class ArrayDoubleToDirectDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    // The view, not left itself, is cast to AVector and used for the range check and for every
    // read and write below; a view that is not an AVector raises ClassCastException before
    // anything is written.
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // Runs before the loop, so if it throws, no element has been written.
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Each element is a separate read, then a write on the view: left 5 and right 2 store 7.
      lft.writeDouble(i, lft.readDouble(i) + rghtArray[i]);
    }
  }

  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Negative right values contribute 0: right -3 leaves left 5 at 5.
      lft.writeDouble(i, lft.readDouble(i) + Math.max(0.0, rghtArray[i]));
    }
  }

  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Positive right values contribute 0: right -3 takes left 5 to 2.
      lft.writeDouble(i, lft.readDouble(i) + Math.min(0.0, rghtArray[i]));
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lft.writeDouble(i, lft.readDouble(i) - rghtArray[i]);
    }
  }

  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Subtracts only positive parts: right 2 takes 5 to 3, and right -3 leaves 5.
      lft.writeDouble(i, lft.readDouble(i) - Math.max(0.0, rghtArray[i]));
    }
  }

  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Subtracting min(0, r) raises left for negative r: right -3 takes 5 to 8.
      lft.writeDouble(i, lft.readDouble(i) - Math.min(0.0, rghtArray[i]));
    }
  }

  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Overwrites each slot without reading its old value.
      lft.writeDouble(i, rghtArray[i]);
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    // Sizes are compared on the original vectors, before the view is built; the range check and
    // the loop then use the view.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Compares bit patterns: NaN equals NaN, and 0.0 differs from -0.0.
      if (Double.doubleToLongBits(rghtArray[i]) != Double.doubleToLongBits(lft.readDouble(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only double operators are supported; the int, long and float variants always throw.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Unlike the buffer pairing, there is no block to validate, so this method has the same body as
   * slowApplyAsDouble.
   */
  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtArray, lft);
    }
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Apply the given {@code operator} on the array of doubles
   *
   * @param left Left hand side operand
   * @param right Right hand side operand
   * @param operator The operator to apply
   */
  protected void slowApplyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    // Performs the same steps as applyAsDouble: cast, build the view, range-check, then apply the
    // operator element by element.
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtArray, lft);
    }
  }

  /**
   * Apply an operator on two double vectors, the rhs being an array doubles and the lhs being an
   * arbitrary vector.
   *
   * @param i The index in the {@code rghtArray} and {@code lft} to process
   * @param operator The operator to apply
   * @param rghtArray The array of doubles to apply the operator on
   * @param lft The vector of doubles to apply the operator on
   */
  public static void applyOperation(final int i, final DoubleBinaryOperator operator,
      final double[] rghtArray, final IVector lft) {
    // operator receives the left element first and the right element second; for example, (a, b)
    // -> a * b with left 3 and right 4 writes 12. i must be valid for both rghtArray and lft.
    lft.writeDouble(i, operator.applyAsDouble(lft.readDouble(i), rghtArray[i]));
  }
}
