/*
 * Combines two int vectors element by element. The right vector is only read as the source, and
 * the left vector is the destination that is changed in place. Each operation takes a fence from
 * the inherited acquireFence and resolves each vector to its backing block and a validated
 * position. It then converts that position to a block address and walks the first right.size()
 * elements. Block and position are read through plain getters first and, only if validateBlock
 * rejects the pair, re-read through the volatile getters until a pair validates; the long, double
 * and float operator variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Every method treats left as the destination and right as the source, and casts both to
 * IBlockVector over BufferIntegerVectorBlock through an unchecked raw cast, so both arguments are
 * expected to be buffer-backed int block vectors.
 */
public class BufferIntegerToBufferIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the matching left element, so left [1, 2, 3] plus right [10, 20]
   * becomes [11, 22, 3]; left elements past right.size() keep their values.
   */
  @Override
  public void plus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      // The element count comes from right alone; left is checked at index 0 against that count
      // before any block is read or written, so anything checkIndex raises happens before left is
      // modified.
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Fast path: accept the block and position from the plain reads; only when validateBlock
      // rejects that pair does the loop re-read both through the volatile getters, retrying with
      // no limit until the pair validates.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      // The left vector is resolved the same way after the right one, each block always taken
      // together with the position read alongside it.
      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      // Positions are long values that getBlockPosition reduces to int addresses inside the block;
      // element i then lives at address + i on each side.
      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Only the left block is written; the right block is read through readInt and never
        // changed.
        lftBlock.addInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
      }

    } finally {
      // acquireFence may return null, in which case nothing is released; the finally block runs on
      // normal return and on exceptions alike.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element: Math.max(0, v) turns right [3, -2] into 3
   * and 0, so left [1, 1] becomes [4, 1].
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addInt(lftBlockAddr + i, Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element: Math.min(0, v) turns right [3, -2] into 0
   * and -2, so left [1, 1] becomes [1, -1].
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addInt(lftBlockAddr + i, Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts by adding the negated right element, so left [5, 5] minus right [2, -3] becomes [3,
   * 8].
   */
  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // In Java int arithmetic, negating Integer.MIN_VALUE yields Integer.MIN_VALUE again.
        lftBlock.addInt(lftBlockAddr + i, -rghtBlock.readInt(rghtBlockAddr + i));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive right elements: right [3, -2] contributes -3 and -0, which is 0, so
   * left [1, 1] becomes [-2, 1].
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addInt(lftBlockAddr + i, -Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative right elements, which raises left by their magnitude: right [3, -2]
   * contributes 0 and 2, so left [1, 1] becomes [1, 3].
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addInt(lftBlockAddr + i, -Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first right.size() elements of left with right's values, using writeInt where
   * the arithmetic methods use addInt; the rest of left keeps its contents.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        lftBlock.writeInt(lftBlockAddr + i, rghtBlock.readInt(rghtBlockAddr + i));
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Compares contents rather than identity. Sizes are compared first, and a mismatch returns false
   * before any cast or block read, while the finally block still releases the fence.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      if (right.size() != left.size()) {
        return false;
      }

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      // After the size test above passes, left already has right's size, so this check runs
      // against a length left holds.
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      // Stops at the first differing element: [1, 2, 3] against [1, 9, 3] returns false at i = 1
      // without reading index 2; two empty vectors skip the loop and return true.
      for (int i = 0; i < rghtLen; i++) {
        if (rghtBlock.readInt(rghtBlockAddr + i) != lftBlock.readInt(lftBlockAddr + i)) {
          return false;
        }
      }

      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Writes operator(left[i], right[i]) into left for each i below right.size(). Unlike the other
   * operations, it reads each vector once through the plain getters. If either pair fails
   * validation, it hands the whole call to slowApplyAsInt and returns.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      final BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      final long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // slowApplyAsInt starts again from the arguments and acquires its own fence while this one
        // is still held; this method's finally releases the outer fence after the slow path
        // returns.
        slowApplyAsInt(left, right, operator);
        return;
      }

      final BufferIntegerVectorBlock lftBlock = lft.getBlock();
      final long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // Reached only after the right side validated; the slow path resolves both vectors again
        // anyway, since it receives only the original arguments.
        slowApplyAsInt(left, right, operator);
        return;
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // The block references and addresses are final locals here, so each element goes through
        // the shared static helper with the same pair for the whole loop.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Always throws UnsupportedOperationException with the runtime class name in the message; only
   * int operators are handled by this binding.
   */
  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Always throws, in the same way as the long variant.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Always throws, in the same way as the long and double variants.
   */
  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Variant of {@link #applyAsInt} that spins on the volatile block and position until they are
   * consistent, used when the plain read did not validate.
   */
  protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    // Acquires a fence of its own even when called from applyAsInt, which still holds its fence at
    // that point.
    Object fence = acquireFence();
    try {

      final IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector) right;
      final IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      final int rghtLen = rght.size();
      // The bound check is repeated because this method is protected and can be reached directly,
      // not only through applyAsInt.
      lft.checkIndex(0, rghtLen);
      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Unlike applyAsInt, a rejected pair is not handed off; this loop retries with the volatile
      // getters until validateBlock accepts it.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
      }

      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
      }

      final int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      final int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Uses the same per-element helper as the fast path, so both paths produce the same result
        // once their pairs validate.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftBlock, lftBlockAddr);
      }

    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /** Writes {@code operator(left[i], right[i])} into the left block at index {@code i}. */
  public static void applyOperation(int i, IntBinaryOperator operator, BufferIntegerVectorBlock rghtBlock,
                                        int rghtBlockAddr, BufferIntegerVectorBlock lftBlock, int lftBlockAddr) {
    // The operator gets the left value first and the right value second: with (a, b) -> a - b,
    // left 5 and right 3 store 2 in left; the read and the write are separate calls on the left
    // block.
    lftBlock.writeInt(lftBlockAddr + i,
        operator.applyAsInt(
            lftBlock.readInt(lftBlockAddr + i),
            rghtBlock.readInt(rghtBlockAddr + i)));
  }

}
