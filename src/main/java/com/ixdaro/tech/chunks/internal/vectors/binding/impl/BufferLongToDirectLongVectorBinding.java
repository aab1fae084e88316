/*
 * Performs element-wise add, subtract, copy, compare and long-operator updates between two
 * vectors. The left vector's longs are read and written directly through UNSAFE at a memory
 * address from getPos, and the right vector's longs are only read, through its block's readLong.
 * Each operation acquires a fence, casts both vectors, checks the left against the right's length,
 * and snapshots a block and position for each vector. A snapshot is re-read with volatile getters
 * until validateBlock accepts it. The operation then walks both vectors in step over the right's
 * length and releases the fence in finally. Int, double and float operators are rejected; the long
 * operator tries one snapshot and otherwise hands over to a retrying slow path.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding whose right operand holds BufferLongVectorBlock data and whose left holds
 * DirectLongVectorBlock data; every mutating method writes into the left vector and leaves the
 * right unchanged.
 */
public class BufferLongToDirectLongVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the left element at the same index, for the first right.size()
   * elements of the left.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // The fence is taken before any vector state is read and released in finally only when
    // non-null, so a null fence means there is nothing to release on return or on an exception.
    final Object fence = acquireFence();
    try {
      // These generic casts are unchecked; a vector that is not an IBlockVector fails here with
      // ClassCastException, and one holding a different block type fails where its getBlock result
      // is assigned below.
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      // The right's size alone sets the loop count, and checkIndex(0, rghtLen) runs against the
      // left before any block is read; left elements past rghtLen are never touched.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Plain reads are tried first; only when this pair fails validateBlock does the loop fall
      // back to volatile reads, and that loop has no bound, so it spins until a valid pair is
      // observed.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          // Block and position are re-read together on every round so a block from one read is
          // never paired with a position from another.
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      // The left snapshot is taken only after the right one has validated, using the same
      // plain-then-volatile pattern.
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      // The right side is addressed by element index (rghtBlockAddr + i) through readLong, while
      // the left side is a raw byte address advanced by Long.BYTES; with three elements the right
      // reads a, a+1, a+2 while the left touches p, p+8, p+16.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        // Read-modify-write of one left element with Java long addition, so overflow wraps:
        // Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the right elements above zero, since Math.max(0, r) turns every negative or zero
   * element into 0; with left 5, right 4 gives 9 and right -3 leaves 5.
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos, UNSAFE.getLong(lftPos) + Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only negative right elements through Math.min(0, r); with left 5, right -3 gives 2 while
   * right 4 leaves 5.
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos, UNSAFE.getLong(lftPos) + Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each right element from the matching left element; subtraction wraps on overflow
   * like the addition in plus.
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right elements through Math.max(0, r); with left 5, right 4 gives 1
   * and right -3 leaves 5.
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos, UNSAFE.getLong(lftPos) - Math.max(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracting Math.min(0, r) removes only negative right elements, which raises the left value;
   * with left 5, right -3 gives 8 and right 4 leaves 5.
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(
            lftPos, UNSAFE.getLong(lftPos) - Math.min(0, rghtBlock.readLong(rghtBlockAddr + i)));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right.size() left elements with the right's values without reading the
   * old left values; any longer tail of the left keeps its contents.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putLong(lftPos, rghtBlock.readLong(rghtBlockAddr + i));
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Returns true only when both sizes match and every element pair is equal; the fence is still
   * released by finally on each early return.
   */
  @Override
  public boolean equals(final IVector left, final IVector right) {
    final Object fence = acquireFence();
    try {
      // Unequal sizes return false before any cast or block read, so vectors of other types with
      // different sizes yield false rather than a ClassCastException.
      if (right.size() != left.size()) {
        return false;
      }
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        // The first differing element ends the scan, so only the prefix up to the mismatch is
        // read.
        if (rghtBlock.readLong(rghtBlockAddr + i) != UNSAFE.getLong(lftPos)) {
          return false;
        }
        lftPos += Long.BYTES;
      }
      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Only long operators are supported here; this method always throws.
   */
  @Override
  public void applyAsInt(final IVector left, final IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Fast path that takes a single snapshot of each vector and, unlike the other methods, does not
   * spin when a snapshot fails validation.
   */
  @Override
  public void applyAsLong(
      final IVector left, final IVector right, LongBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // A block that does not validate is handed over to the retrying slow path.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsLong(left, right, operator);
        return;
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // A failing left snapshot also falls back; the already validated right snapshot is discarded
      // because the slow path re-reads both vectors from the start.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // slowApplyAsLong acquires its own fence while this one is still held, and this method's
        // finally releases the outer fence after the slow path returns.
        slowApplyAsLong(left, right, operator);
        return;
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        // The operator is given the left element first and the right element second, and its
        // result replaces the left element; with (a, b) -> a - b, left 10 and right 3 store 7.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Always throws; this binding has no double path.
   */
  @Override
  public void applyAsDouble(
      final IVector left, final IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Always throws; this binding has no float path.
   */
  @Override
  public void applyAsFloat(
      final IVector left, final IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Same element loop as applyAsLong, but both snapshots are retried with volatile reads until
   * validateBlock accepts them, so it only returns once a valid pair has been seen for each
   * vector.
   */
  protected void slowApplyAsLong(
      final IVector left, final IVector right, LongBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferLongVectorBlock> rght = (IBlockVector<BufferLongVectorBlock>) right;
      final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }
      DirectLongVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 3);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += Long.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Applies the operator to one element pair and stores the result at lftPos; i is added to
   * rghtBlockAddr as a right-side element offset, while lftPos must already be the absolute left
   * address for element i, so callers advance it by Long.BYTES themselves. The store happens even
   * when the operator returns the old left value.
   */
  public static void applyOperation(
      int i, LongBinaryOperator operator, BufferLongVectorBlock rghtBlock, int rghtBlockAddr, long lftPos) {
    UNSAFE.putLong(
        lftPos,
        operator.applyAsLong(
            UNSAFE.getLong(lftPos), rghtBlock.readLong(rghtBlockAddr + i)));
  }
}
