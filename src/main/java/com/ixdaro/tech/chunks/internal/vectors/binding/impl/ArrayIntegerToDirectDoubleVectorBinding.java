/*
 * Adds, subtracts, copies or combines the int elements of an ArrayIntegerVector (the right
 * operand) into the double elements of a left vector, changing the left vector in place. Each bulk
 * method casts right to ArrayIntegerVector and the random-access view of left to AVector, and
 * calls checkIndex from 0 for the right length. It then walks the right vector's int array and
 * rewrites left through readDouble and writeDouble. Only indices below the right length change,
 * and left elements past that keep their values. Of the operator methods only applyAsDouble does
 * work, through the static applyOperation; the int, long and float variants throw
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
public class ArrayIntegerToDirectDoubleVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // A right operand of another vector type fails here with ClassCastException, before the left
    // vector is converted or touched.
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    AVector lft = (AVector) left.toRandomAccessVector();
    final int rghtLen = rght.size();
    // The range check comes before the loop, so if it throws, no left element has been changed
    // yet.
    lft.checkIndex(0, rghtLen);
    final int[] rghtArray = rght.getUnderlying();
    for (int i = 0; i < rghtLen; i++) {
      // Every int converts exactly to double, so this is plain double addition: left 1.5 plus
      // right 2 writes 3.5.
      lft.writeDouble(i, lft.readDouble(i) + rghtArray[i]);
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
      // Math.max(0, v) drops negative right values: right {3, -2} added to left {1.0, 1.0} gives
      // {4.0, 1.0}.
      lft.writeDouble(i, lft.readDouble(i) + Math.max(0, rghtArray[i]));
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
      // Math.min(0, v) keeps only negative right values: right {3, -2} added to left {1.0, 1.0}
      // gives {1.0, -1.0}.
      lft.writeDouble(i, lft.readDouble(i) + Math.min(0, rghtArray[i]));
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
      lft.writeDouble(i, lft.readDouble(i) - rghtArray[i]);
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
      // Only positive right values are subtracted: right {3, -2} against left {1.0, 1.0} gives
      // {-2.0, 1.0}.
      lft.writeDouble(i, lft.readDouble(i) - Math.max(0, rghtArray[i]));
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
      // Subtracting min(0, v) removes a negative value and so raises left: right {3, -2} against
      // left {1.0, 1.0} gives {1.0, 3.0}.
      lft.writeDouble(i, lft.readDouble(i) - Math.min(0, rghtArray[i]));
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
      // Old left values are not read; each covered slot is overwritten with the widened int.
      lft.writeDouble(i, rghtArray[i]);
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
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }



  /**
   * Follows the same path as applyAsDouble: cast, range check, then applyOperation for each index
   * below the right length.
   */
  protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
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
   * The current left value is the operator's first argument and the right int its second, which
   * matters for non-commutative operators: (a, b) -> a - b with left 5.0 and right 2 writes 3.0.
   * Nothing here checks i, so direct callers must keep it within both vectors.
   */
  public static void applyOperation(final int i, final DoubleBinaryOperator operator, final int[] rghtArray, final IVector lft) {
    lft.writeDouble(i, operator.applyAsDouble(lft.readDouble(i), rghtArray[i]));
  }
}
