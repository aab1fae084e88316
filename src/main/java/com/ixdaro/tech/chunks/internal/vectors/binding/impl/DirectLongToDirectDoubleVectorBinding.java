/*
 * Adds, subtracts, copies or combines element-wise into a vector of doubles held in direct memory,
 * taking values from a vector of longs held in direct memory. Each operation acquires a fence,
 * casts both vectors to block vectors, checks the left vector against the right vector's length,
 * and resolves a block and position for each side. It then turns each pair into a raw address with
 * getPos and walks both sides with Unsafe, eight bytes per element. Each long read is widened to
 * double before the arithmetic, and the result overwrites the left element in place. The fence is
 * released in a finally block only when one was acquired.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Internal implementation of a vector binding to convert direct Longs onto direct Doubles.
 */
public class DirectLongToDirectDoubleVectorBinding extends AVectorBinding {


  /**
   * Adds each right long to the matching left double, in place. For example, left 1.5 and right 2
   * store 3.5.
   */
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is held for the whole read-modify-write loop. It may be null, which is why the
    // finally block checks before releasing it.
    final Object fence = acquireFence();
    try {
      // The casts assume the right vector is backed by long blocks and the left by double blocks.
      // Any other pairing fails here with a ClassCastException, before any memory is touched.
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      // Only the right vector's size drives the loop. If the left vector is longer, its extra
      // elements stay unchanged; if the size is zero, nothing is written.
      final int rghtLen = rght.size();
      // This is the only bounds check before raw writes into the left vector's memory, so it must
      // run before any address is computed.
      lft.checkIndex(0, rghtLen);

      // Tries the cheap plain reads first. Only when validateBlock rejects the pair does the loop
      // re-read block and position together with volatile reads, until a pair passes.
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // Resolves the left side the same way, after the right side. Both pairs must be valid before
      // getPos turns them into addresses.
      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // The same third argument, 3, is used for both sides, because long and double elements are
      // each 8 bytes wide.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      // Both addresses advance in lockstep, so element i of the right always meets element i of
      // the left.
      for (int i = 0; i < rghtLen; i++) {
        // Unsafe.getLong is widened to double by the addition. Longs beyond 2^53 can round, so
        // 2^53+1 adds as 2^53.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) + UNSAFE.getLong(rghtPos)));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      // Release happens in finally, so an exception thrown inside the loop or by checkIndex still
      // gives the fence back.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right value. For example, right 5 adds 5, while right -3
   * is clamped by Math.max to 0 and leaves the left unchanged.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // Math.max(0l, ...) is evaluated on the long before widening, so the clamp happens exactly
        // and only the surviving value is converted.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) + Math.max(0l, UNSAFE.getLong(rghtPos))));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right value. For example, left 2.0 with right -3 becomes
   * -1.0, while right 4 is clamped to 0 and adds nothing.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // Math.min(0l, ...) keeps values at or below zero, so positive right elements contribute
        // nothing.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) + Math.min(0l, UNSAFE.getLong(rghtPos))));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right long from the matching left double, in place. For example, left 10.0
   * minus right 4 stores 6.0.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // Subtraction order is left minus right; swapping the operands would flip the sign of
        // every result.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) - UNSAFE.getLong(rghtPos)));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of each right value. For example, left 1.0 with right 3
   * becomes -2.0, while right -3 leaves the left unchanged.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // A negative right value becomes 0 here, so it is never subtracted and can never raise the
        // left value.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) - Math.max(0l, UNSAFE.getLong(rghtPos))));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part of each right value, which raises the left. For example, left
   * 1.0 with right -4 gives 1.0 - (-4) = 5.0.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // Math.min clamps positive right values to 0, so they leave the left element unchanged.
        UNSAFE.putDouble(lftPos, (UNSAFE.getDouble(lftPos) - Math.min(0l, UNSAFE.getLong(rghtPos))));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first rghtLen left elements with the right longs converted to double. The
   * previous left values are never read.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        // The long returned by getLong is widened to double by the putDouble parameter. For
        // example, 7 is stored as 7.0.
        UNSAFE.putDouble(lftPos, UNSAFE.getLong(rghtPos));
        lftPos += 8L;
        rghtPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Returns false for every pair of vectors, whatever their contents, without reading either one.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, long and float operators are rejected for this long-to-double pairing. Callers must use
   * applyAsDouble.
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
   * Applies the caller's operator as operator(leftDouble, rightLongAsDouble) and stores the result
   * in the left element. Unlike the arithmetic methods, it does not retry with volatile reads
   * itself.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // If the plain read of either side fails validation, it delegates the whole call to
      // slowApplyAsDouble and returns. Because no element has been written yet, the slow path
      // starts from a clean state.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsDouble(left, right, operator);
        return;
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // Reaching here means the right side already passed validation. A failure on the left still
      // restarts both sides in the slow path.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsDouble(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      // Each element goes through the shared static helper, so the fast and slow paths compute
      // identical results.
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(operator, rghtPos, lftPos);
        rghtPos += 8L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Float is refused as well; only the double operator matches the left vector's element type.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Fallback for applyAsDouble that re-resolves both sides with volatile reads until validateBlock
   * accepts them. It acquires its own fence even though applyAsDouble still holds one while
   * calling it.
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Here the retry loop replaces applyAsDouble's early return, so this path always reaches the
      // element loop once both pairs validate.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      long lftPos = getPos(lftBlock, lftPosition, 3);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(operator, rghtPos, lftPos);
        rghtPos += 8L;
        lftPos += 8L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Public and static so that both apply paths share one read-compute-write step. rghtPos and
   * lftPos must already be raw addresses from getPos.
   */
  public static void applyOperation(DoubleBinaryOperator operator, long rghtPos, long lftPos) {
    // The left double is passed first and the right long second, widened to double by the operator
    // parameter. For a subtraction operator, left 9.0 and right 2 store 7.0.
    UNSAFE.putDouble(lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), UNSAFE.getLong(rghtPos)));
  }
}
