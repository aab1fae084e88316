/*
 * Applies element-wise arithmetic from a long-valued, buffer-backed block vector (the right
 * argument) into a double-valued, array-backed block vector (the left argument), changing left in
 * place. Each operation takes a fence from the base binding and casts both arguments. It then
 * checks left against right's length and resolves each vector's block and position, re-reading
 * them with volatile getters until validateBlock accepts the pair. Finally it turns each position
 * into an in-block address and loops over right's size. applyAsDouble tries plain reads first and
 * falls back to slowApplyAsDouble, which waits instead; both hand per-element work to
 * applyOperation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for one pairing of vector storage: the left vector keeps doubles in an array block and
 * the right vector keeps longs in a buffer block, so every long read is widened to double before
 * use.
 */
public class BufferLongToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each element of right, widened to double, to the element at the same index of left; e.g.
   * left [1.0, 1.0] plus right [5, -3] gives [6.0, -2.0].
   */
  @Override
  public void plus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      // The cast to IBlockVector is checked here, but the block type parameter is not, so a vector
      // with a different block type surfaces as a ClassCastException when getBlock is assigned
      // below.
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      // The loop runs over right's length only; if left is longer, its elements past that length
      // are left untouched.
      final int rghtLen = rght.size();
      // Runs before any block is resolved, so whatever this check rejects is rejected before any
      // element of left is written.
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Busy-waits with no pause: block and position are re-read together through volatile
        // getters so they are validated as a pair, and the call does not return until another
        // thread publishes a pair that validateBlock accepts.
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      // Left is resolved only after right's pair has been accepted, using the same
      // plain-read-then-spin pattern.
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // The long is widened implicitly to double, so values beyond 2^53 lose precision; e.g.
        // 9007199254740993 is added as 9007199254740992.0.
        lftBlock.addDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      // acquireFence may return null, and release is skipped in that case; running in finally
      // releases the fence even when a cast, the index check or an element access throws.
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only right's positive elements; Math.max(0, long) picks the long overload and turns
   * negatives into 0, so left [1.0, 1.0] with right [5, -3] becomes [6.0, 1.0].
   */
  @Override public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only right's negative elements; Math.min(0, x) turns positives into 0, so left [1.0, 1.0]
   * with right [5, -3] becomes [1.0, -2.0].
   */
  @Override public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addDouble(lftBlockAddr + i, Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts right from left by adding the negated long; e.g. left [10.0] minus right [3] gives
   * [7.0].
   */
  @Override public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Negation happens in long arithmetic before widening, so Long.MIN_VALUE negates to itself
        // and that element is added as -9.223372036854775808E18.
        lftBlock.addDouble(lftBlockAddr + i, -rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only right's positive elements: negatives clamp to 0 first, so left [10.0, 10.0]
   * with right [5, -3] becomes [5.0, 10.0].
   */
  @Override public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock
            .addDouble(lftBlockAddr + i, -Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only right's negative elements: -min(0, x) is the magnitude of a negative x and 0
   * otherwise, so left [10.0, 10.0] with right [5, -3] becomes [10.0, 13.0].
   */
  @Override public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock
            .addDouble(lftBlockAddr + i, -Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites left's first size-of-right elements with right's longs widened to double; unlike
   * plus, the previous left values are not read.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.writeDouble(lftBlockAddr + i, rghtBlock.readLong(rghtBlockAddr + i));
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Of the apply variants, only the double form is supported by this binding; the int, long and
   * float forms throw UnsupportedOperationException naming the runtime class.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fast path for applying a caller-supplied operator: it reads block and position once without
   * waiting, and hands the whole call to slowApplyAsDouble if either pair fails validation.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread, slow mode
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The return still runs the finally below, so this fence is released after the slow path
        // has acquired and released its own; the slow path re-resolves both vectors from scratch
        // and does not reuse the pair read here.
        slowApplyAsDouble(left, right, operator);
        return;
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // if data not valid in this thread, slow mode
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // Right's pair was already accepted here, but the slow path re-reads it along with left's,
        // so the two pairs it uses are resolved together.
        slowApplyAsDouble(left, right, operator);
        return;
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Each element is processed in index order; the operator may see earlier results only
        // through left, because it writes each slot before moving to the next.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock,
            lftBlockAddr);
      }
    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Same sequence as applyAsDouble, except that invalid pairs are waited out with the volatile
   * spin loops instead of being rejected; it is protected, so a subclass can change how the
   * fallback behaves.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<ArrayDoubleVector> lft = (IBlockVector<ArrayDoubleVector>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // if data not valid in this thread,  wait visible state
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector
            .validateBlock(rghtBlock = rght.getBlockVolatile(),
                rghtPosition = rght.getPositionVolatile())) {
        }
      }
      ArrayDoubleVector lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector
            .validateBlock(lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
        }
      }
      // die on OutOfBoundsException
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock,
            lftBlockAddr);
      }

    } finally {
      if (fence!=null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Read-modify-write of one slot: the operator gets left's current double first and right's long
   * widened to double second, and its result replaces the left slot; e.g. (a, b) -> a * b with
   * left 2.5 and right 3 writes 7.5. The method is static and takes no fence, so callers must pass
   * blocks that have already been validated and addresses taken from getBlockPosition.
   */
  public static void applyOperation(int i, DoubleBinaryOperator operator,
      BufferLongVectorBlock rghtBlock, int rghtBlockAddr, ArrayDoubleVector lftBlock,
      int lftBlockAddr) {
    lftBlock.writeDouble(lftBlockAddr + i,
        operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i),
            rghtBlock.readLong(rghtBlockAddr + i)));
  }


}
