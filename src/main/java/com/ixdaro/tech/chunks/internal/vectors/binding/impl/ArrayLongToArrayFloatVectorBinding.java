/*
 * Applies element-wise arithmetic, copying and a caller-supplied float operator from an
 * ArrayLongVector (right) onto an ArrayFloatVector (left), working on the arrays each vector's
 * getUnderlying returns. The mutating methods cast both operands and pass the right length to the
 * left's checkIndex. They then walk indexes 0 to size minus one, changing left slot i and only
 * reading the right. Each long becomes a float on the way, which is exact only up to 2^24 in
 * magnitude, so 16777217 lands as 16777216.0f.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The casts throw ClassCastException unless the left is an ArrayFloatVector and the right an
 * ArrayLongVector.
 */
public class ArrayLongToArrayFloatVectorBinding extends AVectorBinding {

  @Override
  public void plus(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    // Checked before either array is touched; the loop stops at the right's length, so left slots
    // beyond it keep their values and an empty right changes nothing.
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // float plus long converts the long to float first, so both the conversion and the sum round
      // to float precision.
      lftArray[i] += rghtArray[i];
    }
  }

  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Math.max runs on longs before the conversion: r = -4 contributes 0.0f, while r = 7
      // contributes 7.0f.
      lftArray[i] += Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Only negative values count: r = -4 takes a slot of 10.0f to 6.0f, while r = 7 leaves it at
      // 10.0f.
      lftArray[i] += Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void minus(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      lftArray[i] -= rghtArray[i];
    }
  }

  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Subtracts max(0, r): r = 5 lowers the slot by 5.0f, while r = -3 leaves it unchanged.
      lftArray[i] -= Math.max(0, rghtArray[i]);
    }
  }

  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Subtracting min(0, r) raises the slot for negative r: r = -3 turns 1.0f into 4.0f, while r
      // = 5 leaves it unchanged.
      lftArray[i] -= Math.min(0, rghtArray[i]);
    }
  }

  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // long to float is a widening assignment, so no cast is needed, but large values are
      // rounded; the slot is replaced rather than added to.
      lftArray[i] = rghtArray[i];
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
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
    final ArrayLongVector rght = (ArrayLongVector) right;
    final ArrayFloatVector lft = (ArrayFloatVector) left;
    // Check index
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);
    // Get underlying data structures
    final long[] rghtArray = rght.getUnderlying();
    final float[] lftArray = lft.getUnderlying();

    for (int i = 0; i < rghtLen; i++) {
      // Runs the operator once per index below the right's length, in ascending order.
      applyOperation(i, operator, rghtArray, lftArray);
    }
  }

  public static void applyOperation(
      final int i,
      final FloatBinaryOperator operator,
      final long[] rghtArray,
      final float[] lftArray) {
    // The current left slot is the first operand and the right long is the second; the operator's
    // result is stored back in slot i, replacing the old value.
    lftArray[i] = operator.applyAsFloat(lftArray[i], rghtArray[i]);
  }
}
