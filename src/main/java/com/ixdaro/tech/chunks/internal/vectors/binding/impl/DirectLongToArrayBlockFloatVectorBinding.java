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
 * Binding for a right positions into an {@link IBlockVector}.
 *
 */
@SuppressWarnings("rawtypes")
public class DirectLongToArrayBlockFloatVectorBinding extends AVectorBinding {

  /**
   * Adds each long of right, converted to float, into left element by element; float keeps only 24
   * bits of precision, so longs above 2^24 in magnitude, such as 16777217, are rounded.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is released in the finally block only when one was returned.
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      // Throws before any write if left cannot hold rghtLen elements from index 0.
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // If the plain block and position reads do not agree, retry with the volatile getters until
      // validateBlock accepts them.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // Offset of left's first element inside its block; element i of right goes to lftBlockAddr +
      // i.
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Negative longs are clamped to zero before conversion, so only positive values add.
        lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, rght.readLong(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Positive longs are clamped to zero, so only negative values add.
        lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, rght.readLong(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Negating Long.MIN_VALUE leaves it unchanged, so that element is added rather than
        // subtracted.
        lftBlock.addFloat(lftBlockAddr + i, -rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Subtracts only the positive part; negative longs leave the element unchanged.
        lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, rght.readLong(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Subtracts only the negative part, so -3 adds 3 and 5 adds 0.
        lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, rght.readLong(i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Overwrites only the first rghtLen elements of left, each rounded to float precision.
        lftBlock.writeFloat(lftBlockAddr + i, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Always reports the two vectors as unequal.
    return false;
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator op) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName()
    );
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator op) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName()
    );
  }

  /**
   * Only applyAsFloat is supported, because the left block holds floats.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator op) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName()
    );
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right,
      final FloatBinaryOperator op
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      final ArrayFloatVector lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      // On a mismatch, work moves to slowApplyAsFloat, which takes its own fence and retries with
      // volatile reads.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsFloat(left, right, op);
        return;
      }
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, op, rght, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Same loop as applyAsFloat, but it retries block and position reads until they validate.
   */
  protected void slowApplyAsFloat(
      final IVector left, final IVector right,
      final FloatBinaryOperator op
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayFloatVector> lft = (IBlockVector<ArrayFloatVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayFloatVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, op, rght, lftBlock, lftBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Calculate the result of the {@link FloatBinaryOperator} applied to an element of the current
   * vector (left) and vector (right) and store the result in the current vector (left) at the same
   * position.
   */
  public static void applyOperation(
      int i,
      FloatBinaryOperator op,
      IVector rght,
      ArrayFloatVector lftBlock,
      int lftBlockAddr) {
    // The right long is passed to op as a float, so it may be rounded; the read and the write are
    // separate, so the update is not atomic.
    lftBlock.writeFloat(lftBlockAddr + i,
        op.applyAsFloat(lftBlock.readFloat(lftBlockAddr + i), rght.readLong(i))
    );
  }

}
