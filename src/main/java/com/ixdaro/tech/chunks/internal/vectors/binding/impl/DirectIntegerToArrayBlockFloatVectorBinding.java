package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialization of {@link AVectorBinding} for the case where the result is a block of {@link
 * ArrayFloatVector}, and the right operand is read as an integer vector.
 */
public class DirectIntegerToArrayBlockFloatVectorBinding extends AVectorBinding {

  /**
   * Adds each int of right into the matching float slot of left's block. checkIndex bounds the
   * writes to right's length.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence is released in finally, even if a step throws, and only when it is non-null.
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      // The unchecked cast holds only if left is a block vector over ArrayFloatVector; any other
      // vector fails here with ClassCastException.
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      // If the plain reads of block and position disagree, they are reread through the volatile
      // getters until they validate. Writing through a mismatched pair would change another
      // vector's data.
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // Element i of left is at offset lftBlockAddr + i within the block.
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iterate over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        // Converting int to float can round values above 2^24. For example, 16777217 is added as
        // 16777216f.
        lftBlock.addFloat(lftBlockAddr + i, rght.readInt(i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Adds the positive part of each element, so negatives contribute 0.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iteration over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        // The clamp happens in int, and the rounding to float happens only after it.
        lftBlock.addFloat(lftBlockAddr + i, Math.max(0, rght.readInt(i)));
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Adds the negative part of each element, so positives contribute 0.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iteration over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, Math.min(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts right by adding the int negation of each element.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iterate over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        // For Integer.MIN_VALUE the int negation overflows, so that element is added rather than
        // subtracted.
        lftBlock.addFloat(lftBlockAddr + i, -rght.readInt(i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part; a value of 3 subtracts 3f, and negatives change nothing.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iteration over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, -Math.max(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part; a value of -3 adds 3f. Integer.MIN_VALUE overflows on
   * negation and stays negative.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iterate over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, -Math.min(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first rght.size() float slots with right's ints, and may round large values.
   * Later slots are left untouched.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iterate over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.writeFloat(lftBlockAddr + i, rght.readInt(i));
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }

  }

  /**
   * Always returns false, regardless of the vectors.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Only float results are supported here; the int, long and double variants throw.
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

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Fast path with a single plain read of block and position. On a mismatch it delegates to
   * slowApplyAsFloat, which acquires its own fence and retries the volatile reads.
   */
  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      final ArrayFloatVector lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // After the delegate returns, the finally block still releases this call's own fence.
        this.slowApplyAsFloat(left, right, operator);
        return;
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Like applyAsFloat, but it loops on volatile reads until block and position validate, so the
   * operation always runs.
   */
  protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rght, lftBlock, lftBlockAddr);
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Sets slot lftBlockAddr + i to operator(current float, right[i] converted to float). Ints above
   * 2^24 may round on the way in.
   */
  public static void applyOperation(int i, FloatBinaryOperator operator, IVector rght, ArrayFloatVector lftBlock,
      int lftBlockAddr) {
    lftBlock.writeFloat(
      lftBlockAddr + i,
      operator.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rght.readInt(i))
    );
  }
}
