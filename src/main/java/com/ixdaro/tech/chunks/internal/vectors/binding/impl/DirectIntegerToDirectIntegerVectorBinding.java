/*
 * Performs element-wise int arithmetic, copying, comparison and caller-supplied int operations
 * between two vectors whose values sit in raw memory blocks, with every method except equals
 * writing its result into the left vector in place. Each method acquires a fence and casts both
 * vectors to block vectors. It checks that left covers as many slots as right holds, then reads
 * each vector's block and position, retrying through volatile reads until validateBlock accepts
 * the pair. Next, getPos turns these into raw addresses, and the method walks both with UNSAFE
 * four bytes at a time. A non-null fence is released in a finally block, so early returns and
 * exceptions still release it. applyAsInt skips the retry and hands off to slowApplyAsInt instead,
 * while the long, double and float variants always throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own; each call reads block, position and size afresh from the two
 * vectors it is given.
 */
public class DirectIntegerToDirectIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds right into left element by element, left[i] = left[i] + right[i], using Java int
   * wrap-around on overflow, so Integer.MAX_VALUE + 1 stores Integer.MIN_VALUE.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence is taken before anything is cast or read, so a ClassCastException from the casts
    // or a failure inside checkIndex still reaches the finally block that releases it.
    final Object fence = acquireFence();
    try {

      // These casts are unchecked: a vector that is not an IBlockVector fails here, but the block
      // type argument is not verified at runtime.
      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      // Only the first rghtLen slots of left are touched, so left may be longer than right; the
      // bounds of left are checked against exactly that range before any raw write happens.
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The plain getBlock and getPosition read is tried first. Only if validateBlock rejects that
      // pair are both values re-read through the volatile getters, repeating until a pair passes,
      // so a block is never combined with a position from a different read.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // Left is resolved the same way, after right's block and position have been settled.
      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // getPos yields the raw address of the first element; the loop then advances both addresses
      // by 4 bytes, the width of one int.
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      // The loop count comes from right alone, so an empty right reads and writes nothing.
      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + UNSAFE.getInt(rghtPos));
        lftPos += 4L;
        rghtPos += 4L;
      }
    } finally {
      // acquireFence can return null, in which case there is nothing to release.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element, with Math.max(0, ...) counting negatives as
   * zero; left [5, 5] and right [3, -2] give [8, 5].
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
        lftPos += 4L;
        rghtPos += 4L;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element, with Math.min(0, ...) counting positives as
   * zero; left [5, 5] and right [3, -2] give [5, 3].
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
        lftPos += 4L;
        rghtPos += 4L;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts right from left in place, left[i] - right[i], with int wrap-around on overflow.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - UNSAFE.getInt(rghtPos));
        lftPos += 4L;
        rghtPos += 4L;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right elements, so negatives leave left unchanged; left [5, 5] and
   * right [3, -2] give [2, 5].
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
        lftPos += 4L;
        rghtPos += 4L;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right elements, which raises left: left [5, 5] and right [3, -2] give
   * [5, 7]. A right value of Integer.MIN_VALUE wraps, so 5 - Integer.MIN_VALUE stores
   * Integer.MIN_VALUE + 5.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
        lftPos += 4L;
        rghtPos += 4L;
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right.size() ints of left with right's values; any further elements of
   * left keep their old contents.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      // The address increments sit in the for header here, which is equivalent to the increments
      // in the loop bodies of the arithmetic methods.
      for (int i = 0; i < rghtLen; ++i, lftPos += 4L, rghtPos += 4L) {
        UNSAFE.putInt(lftPos, UNSAFE.getInt(rghtPos));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Two vectors are equal when they have the same size and identical ints at every index, so two
   * empty vectors compare equal.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      // A size mismatch returns false before any cast, so vectors of different sizes or kinds
      // never reach the casts; finally still releases the fence on this early return.
      if (right.size() != left.size()) {
        return false;
      } else {

        final IBlockVector<DirectIntegerVectorBlock> rght =
            (IBlockVector<DirectIntegerVectorBlock>) right;
        final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

        final int rghtLen = rght.size();
        lft.checkIndex(0, rghtLen);


        DirectIntegerVectorBlock rghtBlock = rght.getBlock();
        long rghtPosition = rght.getPosition();
        if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
          do {
            rghtBlock = rght.getBlockVolatile();
            rghtPosition = rght.getPositionVolatile();
          } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
        }

        DirectIntegerVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
          do {
            lftBlock = lft.getBlockVolatile();
            lftPosition = lft.getPositionVolatile();
          } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
        }

        long rghtPos = getPos(rghtBlock, rghtPosition, 2);
        long lftPos = getPos(lftBlock, lftPosition, 2);

        for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 4L) {
          // Stops at the first differing element, and that return still passes through the finally
          // block.
          if (UNSAFE.getInt(rghtPos) != UNSAFE.getInt(lftPos)) {
            return false;
          }
        }
        return true;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Applies operator to each pair of elements and stores the result in left; applyOperation fixes
   * the order of the operator's arguments.
   */
  @Override
  public void applyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {
    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      // Unlike the other methods, this one does not retry. If either plain read fails
      // validateBlock, the whole operation is handed to slowApplyAsInt, which starts over from the
      // vectors and loops on the volatile getters. No element of left has been written at that
      // point, so the operator is never applied twice to the same slot.
      final DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      final long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsInt acquires its own fence while this method's fence is still held; the outer
        // fence is released by this method's finally after the return.
        slowApplyAsInt(left, right, operator);
        return;
      }

      final DirectIntegerVectorBlock lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsInt(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      // Both addresses advance together, so element i of right is always paired with element i of
      // left.
      for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 4L) {
        applyOperation(operator, rghtPos, lftPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Always throws UnsupportedOperationException, as do applyAsDouble and applyAsFloat below; this
   * binding supports only int operators.
   */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * This is the fallback for applyAsInt, running the same loop after re-reading each vector's
   * block and position through the volatile getters until validateBlock accepts them; being
   * protected, a subclass can replace it.
   */
  protected void slowApplyAsInt(
      final IVector left, final IVector right, final IntBinaryOperator operator) {

    final Object fence = acquireFence();
    try {

      final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;
      final IBlockVector<DirectIntegerVectorBlock> lft = (IBlockVector<DirectIntegerVectorBlock>) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);


      // Unlike the fast path, a rejected plain read is retried here rather than handed off, so
      // this method never recurses into itself.
      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      DirectIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      long lftPos = getPos(lftBlock, lftPosition, 2);

      for (int i = 0; i < rghtLen; ++i, rghtPos += 4L, lftPos += 4L) {
        applyOperation(operator, rghtPos, lftPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The operator receives left's value first and right's second, the reverse of this method's
   * parameter order, and the result replaces left's value; with (a, b) -> a - b, left 10 and right
   * 3 store 7.
   */
  public static void applyOperation(
          final IntBinaryOperator operator, final long rghtPos, final long lftPos) {
    UNSAFE.putInt(
            lftPos, operator.applyAsInt(UNSAFE.getInt(lftPos), UNSAFE.getInt(rghtPos)));
  }

}
