/*
 * Combines a right vector, read as long values, into the long array backing an ArrayLongVector in
 * place, and compares the two vectors element by element. The mutating operations share one
 * sequence. They take a fence from acquireFence, convert the right to random access and cast it to
 * AVector, and cast the left to ArrayLongVector. They then check the left's index range against
 * the right's size and loop over the backing array. The finally block releases the fence only when
 * it is non-null. Of the apply family only the long operator variant works; the int, double and
 * float variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/** Optimized binding for binary operations between an array long vector and any AVector. */
public class DirectLongToArrayLongVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // Releasing in finally returns the fence even when a cast, the bounds check or the loop
    // throws; a null fence is skipped.
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      // The check runs before any write; the loop covers only the right's length, so left elements
      // beyond it are untouched and an empty right changes nothing.
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Long addition wraps on overflow without error: Long.MAX_VALUE plus 1 stores
        // Long.MIN_VALUE.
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Only positive right values are added: right {-3, 5} turns left {1, 1} into {1, 6}.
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Only negative right values are added: right {-3, 5} turns left {1, 1} into {-2, 1}.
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Only the positive part is subtracted: right {-3, 5} turns left {10, 10} into {10, 5}.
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Subtracting a negative minimum raises the value: right {-3, 5} turns left {10, 10} into
        // {13, 10}.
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
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // Both sides are long, so the copy is exact with no widening or rounding.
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
    Object fence = acquireFence();
    try {

      // Differing sizes answer false before any conversion or cast, so the later loop covers every
      // left element; this return still runs the finally block.
      if (right.size() != left.size()) {
        return false;
      }

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // The first mismatching index ends the scan with false; two empty vectors skip the loop
        // and compare equal.
        if (rght.readLong(i) != lftArray[i]) {
          return false;
        }
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
    // Reached only after every element matched and the fence has been released in finally.
    return true;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; ++i) {
        // The operator gets the current left long first and the right long second; its result
        // replaces the left element.
        applyOperation(i, operator, rght, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @SuppressWarnings("unused")
  protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      final AVector rght = (AVector) right.toRandomAccessVector();
      final ArrayLongVector lft = (ArrayLongVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      final long[] lftArray = lft.getUnderlying();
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
   * Static and public, so a single element step can be applied to any long array; i must lie
   * within lftArray, which otherwise throws ArrayIndexOutOfBoundsException, and must be valid for
   * rght.
   */
  public static void applyOperation(
      int i, LongBinaryOperator operator, final IVector rght, final long[] lftArray) {
    lftArray[i] = operator.applyAsLong(lftArray[i], rght.readLong(i));
  }
}
