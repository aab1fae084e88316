/*
 * Applies element-wise arithmetic, copying, comparison and operator application to two vectors
 * backed by Java double arrays, writing each result into the left vector's array in place. Each
 * mutating method casts both arguments and range-checks left against right's size. It then walks
 * indices 0 to right's size minus one over the two raw arrays, so right decides how many elements
 * are touched and any later elements of left keep their values. Only the double form of operator
 * application is supported; the int, long and float forms throw UnsupportedOperationException.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized implementations of instance vector binding operations on the following type pair:
 * <ul>
 * <li>{@link com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector array double
 * chunk}</li>
 * <li>{@link com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector array double
 * chunk}</li>
 * </ul>
 */
public class ArrayDoubleToArrayDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    // Runs before any element is read or written, so if this check throws, left is unchanged.
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] += rghtArray[i];
    }
  }

  /**
   * Adds only the non-negative part of each right element: left 5 with right -3 stays 5, and with
   * right 2 becomes 7. Math.max still passes a NaN through, so a NaN in right turns the left
   * element into NaN.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] += Math.max(0.0, rghtArray[i]);
    }
  }

  /**
   * Adds only the negative part: left 5 with right -3 becomes 2, and with right 2 stays 5.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] += Math.min(0.0, rghtArray[i]);
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] -= rghtArray[i];
    }
  }

  /**
   * Subtracts max(0, r): left 5 with right 2 becomes 3, and with right -3 stays 5.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] -= Math.max(0.0, rghtArray[i]);
    }
  }

  /**
   * Subtracting the negative part raises left: left 5 with right -3 becomes 8, and with right 2
   * stays 5.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] -= Math.min(0.0, rghtArray[i]);
    }
  }

  /**
   * Overwrites the first right.size() elements of left with right's values; left beyond that index
   * is not touched.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      lftArray[i] = rghtArray[i];
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    // Sizes are compared before the casts, so a pair of unequal length returns false without any
    // cast, range check or element access.
    if (right.size() != left.size()) {
      return false;
    }
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      // Comparing bit patterns makes any NaN equal to any NaN and tells 0.0 apart from -0.0,
      // unlike ==.
      if (Double.doubleToLongBits(rghtArray[i]) != Double.doubleToLongBits(lftArray[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only double operators apply to this pair; this method and the long and float forms always
   * throw.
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
   * The operator receives the left element first and the right element second, and its result
   * replaces the left element: with (a, b) -> a - b, left 5 and right 2 store 3.
   */
  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final ArrayDoubleVector rght = (ArrayDoubleVector) right;
    final ArrayDoubleVector lft = (ArrayDoubleVector) left;
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    final double rghtArray[] = rght.getUnderlying();
    final double[] lftArray = lft.getUnderlying();
    for (int i = 0; i < rghtLen; ++i) {
      applyOperation(i, operator, rghtArray, lftArray);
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
   * @param i The index in the {@code rghtArray} and {@code lftArray} to process
   * @param operator The operator to apply
   * @param rghtArray The array of doubles to apply the operator on
   * @param lftArray The array of doubles to apply the operator on
   */
  public static void applyOperation(
      int i, final DoubleBinaryOperator operator, final double[] rghtArray, double[] lftArray) {
    // applyAsDouble bounds i by right's size after range-checking left; any other caller must keep
    // i within both arrays itself, or an ArrayIndexOutOfBoundsException follows.
    lftArray[i] = operator.applyAsDouble(lftArray[i], rghtArray[i]);
  }
}
