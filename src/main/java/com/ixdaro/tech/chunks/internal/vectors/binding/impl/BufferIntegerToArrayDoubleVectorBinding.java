/*
 * Adds, subtracts, copies or combines, in place, the int elements of a buffer-backed block vector
 * (right) into the backing double array of an array vector (left). Each implemented method follows
 * the same sequence. It acquires a fence from AVectorBinding, casts both operands and range-checks
 * the left vector against the right size. It then obtains a block and position pair that passes
 * ABlockVector.validateBlock, walks the first size() elements and releases the fence in finally.
 * Among the apply methods only the double operator is supported; applyAsDouble tries one plain
 * read and hands off to slowApplyAsDouble when that read is not valid.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Utility class used to perform operations on two different vectors ({@link IVector}). It is
 * specialized to compute operations on a {@link BufferIntegerVectorBlock} and {@link
 * ArrayDoubleVector}.
 *
 */
public class BufferIntegerToArrayDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right int to the left element at the same index; left elements at or past the right
   * size keep their values.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence may be null, so it is released only when one was returned; the finally block
    // releases it even when a cast or the index check throws.
    final Object fence = acquireFence();
    try {
      // The right operand must be a block vector of BufferIntegerVectorBlock and the left an
      // ArrayDoubleVector; any other types fail here with ClassCastException before anything is
      // written.
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      // The left vector is checked over indices 0 to the right size before any element is written,
      // so the loop below indexes its backing array directly.
      lft.checkIndex(0, rghtLen);
      // Block and position are read and validated as a pair; a pair from the plain getters is used
      // as is when valid, which avoids the volatile reads.
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // When the pair is not valid, both are re-read through the volatile getters and checked
      // again, repeating with no limit until validateBlock accepts a pair.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      // The long position becomes the int start address inside the block; element i of the right
      // vector is then read at that address plus i.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        // Each int widens to double exactly, e.g. left 1.5 plus right 4 gives 5.5.
        lftArray[i] += rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right int: Math.max(0, v) turns negatives into 0, so left
   * 1.5 with right -3 stays 1.5 while right 4 gives 5.5.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right int: Math.min(0, v) turns positives into 0, so left
   * 1.5 with right 4 stays 1.5 while right -3 gives -1.5.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] += Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right int from the left element at the same index, e.g. left 1.5 minus right 4
   * gives -2.5.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right values: left 1.5 with right 4 gives -2.5, and with right -3 it
   * stays 1.5.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.max(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right values, which raises the left element: left 1.5 with right -3
   * gives 4.5, while right 4 leaves it at 1.5.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] -= Math.min(0, rghtBlock.readInt(rghtBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first size() left elements with the right ints widened to double, e.g. 7
   * becomes 7.0; later left elements keep their values.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        lftArray[i] = rghtBlock.readInt(rghtBlockAddr + i);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Returns false for any pair of vectors without reading either one or taking a fence.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, long and float operators are rejected for this pairing with
   * UnsupportedOperationException; only applyAsDouble is carried out.
   */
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
   * Replaces each left element with operator(left element, right int), first trying the block from
   * a single plain read.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      final long rghtPosition = rght.getPosition();
      // Fast path: the plain block and position passed validation, so no volatile read or retry is
      // needed.
      if (ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
        final double[] lftArray = lft.getUnderlying();
        for (int i = 0; i < rghtLen; i++) {
          applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
        }
      } else {
        // The slow path acquires its own fence while this one is still held; this outer fence is
        // released only after it returns.
        slowApplyAsDouble(left, right, operator);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Runs the same element loop as applyAsDouble but reaches a valid block by retrying volatile
   * reads, and repeats the casts and the index check itself.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      final ArrayDoubleVector lft = (ArrayDoubleVector) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final double[] lftArray = lft.getUnderlying();
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftArray);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The left element is the first operand and the right int, widened to double, the second; with a
   * multiplying operator, left 2.5 and right 4 give 10.0. The caller must keep i below the right
   * size and within the left array.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator, BufferIntegerVectorBlock rghtBlock, int rghtBlockAddr, double[] lftArray) {
    lftArray[i] = operator.applyAsDouble(lftArray[i], rghtBlock.readInt(rghtBlockAddr + i));
  }

}
