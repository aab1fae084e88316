/*
 * Combines a right vector, read element by element as long values, into the float array that backs
 * an ArrayFloatVector, so the left vector is changed in place. The mutating operations share one
 * sequence. They take a fence from the inherited acquireFence and turn the right vector into its
 * random-access form. They cast the left to ArrayFloatVector, check the left's index range against
 * the right's size, then loop over the backing array. The finally block returns the fence through
 * releaseFence only when it is non-null. Of the apply family only the float operator variant does
 * work; the int, long and double variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Optimized binding for binary operations between an array float vector and any AVector. */
public class DirectLongToArrayFloatVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // The fence is released in the finally block, so an exception from a cast, the bounds check or
    // the loop still returns it; a null fence means there is nothing to release.
    Object fence = acquireFence();
    try {

      // A right vector is first converted to random access and the cast throws ClassCastException
      // if that form is not an AVector; a left that is not an ArrayFloatVector fails the next cast
      // the same way.
      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      // The check runs before any element is written, and the loop covers only the right's length,
      // so left elements past it keep their values and an empty right changes nothing.
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Each long is widened to float before the add, so large magnitudes lose precision:
        // 16777217L is added as 16777216f.
        lftArray[i] += rght.readLong(i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Math.max(0, x) resolves to the long overload and keeps only positive right values: right
        // {-3, 5} turns left {1f, 1f} into {1f, 6f}.
        lftArray[i] += Math.max(0, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Math.min keeps only negative right values: right {-3, 5} turns left {1f, 1f} into {-2f,
        // 1f}.
        lftArray[i] += Math.min(0, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        lftArray[i] -= rght.readLong(i);
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Only the positive part is subtracted: right {-3, 5} turns left {10f, 10f} into {10f,
        // 5f}.
        lftArray[i] -= Math.max(0, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Subtracting a negative minimum raises the value: right {-3, 5} turns left {10f, 10f}
        // into {13f, 10f}.
        lftArray[i] -= Math.min(0, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Overwrites instead of accumulating, with the same long-to-float rounding as plus.
        lftArray[i] = rght.readLong(i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // The operator gets the current left float first and the right long, widened to float,
        // second; its result replaces the left element.
        applyOperation(i, operator, rght, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @SuppressWarnings("unused")
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayFloatVector lft = (ArrayFloatVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final float[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rght, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Static and public, so one element step can be applied to any float array; i must lie within
   * lftArray, which otherwise throws ArrayIndexOutOfBoundsException, and must be valid for rght.
   */
  public static void applyOperation(
      int i, FloatBinaryOperator operator, final IVector rght, final float[] lftArray) {
    lftArray[i] = operator.applyAsFloat(lftArray[i], rght.readLong(i));
  }
}
