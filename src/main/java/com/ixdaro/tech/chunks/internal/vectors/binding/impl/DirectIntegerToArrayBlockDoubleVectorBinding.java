package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialization of {@link AVectorBinding} for the case where the result is a block of {@link
 * ArrayDoubleVector}, and the right operand is read as an integer vector.
 */
public class DirectIntegerToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each int of right, widened to double, into the matching slot of left's block. Only
   * rght.size() elements are touched, so an empty right changes nothing; a longer right is refused
   * by checkIndex before any write.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence is released in the finally block, even when the cast, checkIndex or a write
    // throws. A null fence is never released.
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      // The unchecked cast holds only if left is a block vector over ArrayDoubleVector; any other
      // vector fails here with ClassCastException.
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
      // The plain reads are tried first. If the block and position do not validate together, the
      // loop below rereads them through the volatile getters until they match, so the writes never
      // go to a block that does not own the position.
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // The long position is reduced to an int offset inside the block, and element i of left sits
      // at lftBlockAddr + i.
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Iterate over all the elements in right (could be several
      // block vector or a single vector)
      for (int i = 0; i < rghtLen; i++) {
        // Each int is widened exactly to double, so an int of 7 adds 7.0.
        lftBlock.addDouble(lftBlockAddr + i, rght.readInt(i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element. A value of -3 adds 0 and 5 adds 5.0, so
   * left never decreases.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Math.max(0, int) is taken in int before widening, so the clamp is exact.
        lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rght.readInt(i)));
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element. A value of 4 adds 0 and -4 adds -4.0, so
   * left never increases.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts right from left by adding the negated value of each element.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // The negation is done in int before widening, so Integer.MIN_VALUE stays negative and
        // adds -2147483648.0 rather than subtracting it.
        lftBlock.addDouble(lftBlockAddr + i, -rght.readInt(i));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of each element. A value of 6 subtracts 6.0 and -6 leaves the
   * slot unchanged.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part, so a value of -2 adds 2.0 and positive values leave the slot
   * unchanged.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // For Integer.MIN_VALUE the int negation overflows back to itself, so that element is
        // added as negative.
        lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, rght.readInt(i)));
      }
    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first rght.size() slots of left with right's ints widened to double. Slots
   * beyond that length keep their old values.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        lftBlock.writeDouble(lftBlockAddr + i, rght.readInt(i));
      }

    } finally {
      if (fence != null) {
        this.releaseFence(fence);
      }
    }

  }

  /**
   * Always returns false, whatever the contents of the vectors.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Only double results are supported for this binding; the int, long and float variants throw.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Fast path: one plain read of block and position. On a mismatch the work is handed to
   * slowApplyAsDouble, which acquires its own fence and rereads through the volatile getters.
   */
  @Override
  public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      final ArrayDoubleVector lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // The return skips the fast loop, but the finally block still releases this call's fence
        // after the nested call has released its own.
        this.slowApplyAsDouble(left, right, operator);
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

  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Same as applyAsDouble, except that it retries the volatile reads until block and position
   * validate, so it always reaches the loop.
   */
  protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    final Object fence = this.acquireFence();
    try {
      // Decouple the vector
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;

      final int rghtLen = rght.size();

      // Ensure there is adequate space for inserting the given amount of
      // elements
      lft.checkIndex(0, rghtLen);

      // Initialise the block and its address
      ArrayDoubleVector lftBlock = lft.getBlock();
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
   * Sets slot lftBlockAddr + i to operator(current value, right[i] as double). Right is read as an
   * int, so a fractional value in right is truncated by readInt.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator, IVector rght, ArrayDoubleVector lftBlock,
      int lftBlockAddr) {
    lftBlock.writeDouble(
      lftBlockAddr + i,
      operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rght.readInt(i))
    );
  }
}
