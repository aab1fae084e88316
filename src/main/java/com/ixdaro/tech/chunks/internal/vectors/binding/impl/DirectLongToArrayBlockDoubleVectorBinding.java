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
 * Binding for a right positions into an {@link IBlockVector}.
 *
 */
@SuppressWarnings("rawtypes")
public class DirectLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each long of right, widened to double, into left element by element; the receiver is
   * always left and right is never modified.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is released in the finally block only when one was returned, so a null fence means
    // no release call is made.
    final Object fence = acquireFence();
    try {
      // Right is read through readLong(i) by index, so it is first turned into a random-access
      // form.
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      // Throws before any write if left cannot hold rghtLen elements from index 0, so a short left
      // is never partly updated.
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // The plain reads of block and position can be out of step; only if they fail validation do
      // we retry with the volatile getters until they agree.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        }
        while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // Offset of left's first element inside its block; element i of right lands at lftBlockAddr
      // + i.
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // A long wider than 53 bits loses precision when widened to double, so very large values
        // are rounded before the add.
        lftBlock.addDouble(lftBlockAddr + i, rght.readLong(i));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Negative longs are clamped to zero, so only positive values add; for example 5 adds 5
        // and -3 adds 0.
        lftBlock.addDouble(lftBlockAddr + i, Math.max(0L, rght.readLong(i)));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Positive longs are clamped to zero, so only negative values add; for example -3 adds -3
        // and 5 adds 0.
        lftBlock.addDouble(lftBlockAddr + i, Math.min(0L, rght.readLong(i)));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Negation happens on the long before widening, so Long.MIN_VALUE stays Long.MIN_VALUE and
        // is added rather than subtracted.
        lftBlock.addDouble(lftBlockAddr + i, -rght.readLong(i));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Subtracts only the positive part; for example 5 subtracts 5 and -3 leaves the element
        // unchanged.
        lftBlock.addDouble(lftBlockAddr + i, -Math.max(0L, rght.readLong(i)));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Subtracts only the negative part, which raises the element; for example -3 adds 3 and 5
        // adds 0.
        lftBlock.addDouble(lftBlockAddr + i, -Math.min(0L, rght.readLong(i)));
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
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
        // Overwrites the first rghtLen elements of left; elements past that length keep their
        // values.
        lftBlock.writeDouble(lftBlockAddr + i, rght.readLong(i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    // Always reports the two vectors as unequal, whatever their contents.
    return false;
  }

  /**
   * Only applyAsDouble is supported, because the left block holds doubles.
   */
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

  @Override
  public void applyAsDouble(
      final IVector left, final IVector right,
      final DoubleBinaryOperator op
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      final ArrayDoubleVector lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      // On a block and position mismatch the fast path does not spin here but hands over to
      // slowApplyAsDouble, which takes its own fence.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsDouble(left, right, op);
        return;
      }
      // Each element is read, combined with the matching long and written back, so op receives the
      // left value first and the right value second.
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

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator op) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName()
    );
  }

  /**
   * Same as applyAsDouble except that it retries with volatile reads until block and position
   * validate.
   */
  protected void slowApplyAsDouble(
      final IVector left, final IVector right,
      final DoubleBinaryOperator op
  ) {
    final Object fence = acquireFence();
    try {
      final AVector rght = (AVector) right.toRandomAccessVector();
      @SuppressWarnings("unchecked")
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      // each block is set according to a boundary (multiple of BITMASK_SIZE)
      // so checking one index is enough to check all of them
      ArrayDoubleVector lftBlock = lft.getBlock();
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
   * Calculate the result of the {@link DoubleBinaryOperator} applied to an element of the current
   * vector (left) and vector (right) and store the result in the current vector (left) at the same
   * position.
   */
  public static void applyOperation(
      int i,
      DoubleBinaryOperator op,
      IVector rght,
      ArrayDoubleVector lftBlock,
      int lftBlockAddr) {
    // The read and the write of one element are separate calls, so the combined update is not
    // atomic for that slot.
    lftBlock.writeDouble(lftBlockAddr + i,
        op.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), rght.readLong(i))
    );
  }

}
