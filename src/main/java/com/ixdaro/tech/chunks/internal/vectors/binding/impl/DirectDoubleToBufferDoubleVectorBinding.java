/*
 * Combines a double vector in buffer memory (left) with a double vector in direct memory (right),
 * element by element, writing results into the left vector. Every operation follows the same path:
 * acquire a fence, cast both vectors to block vectors, bounds-check left against right's length,
 * and get a valid block and position for each side. It then walks right's raw memory eight bytes
 * at a time while indexing left's block by element. The plus and minus variants add a possibly
 * clamped or negated right value, copyFrom overwrites, and equals compares bit patterns.
 * applyAsDouble tries a non-waiting path first and falls back to slowApplyAsDouble; the int, long
 * and float variants throw.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Vector binding implementation for double vectors, with the right vector in direct memory and
 * the left vector in buffer memory.
 */
public class DirectDoubleToBufferDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right element to the matching left element, so left becomes left + right over the
   * first right.size() positions.
   */
  @Override
  public void plus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      // Unchecked generic casts: a vector that is not an IBlockVector fails here with
      // ClassCastException, and the block type parameter itself is not checked at this point.
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      // The bounds check runs before any block is read, so an undersized left vector is rejected
      // before a single element is changed.
      lft.checkIndex(0, rghtLen);

      // The block and position are first read with the plain getters; only if that pair fails
      // validation does the loop below spin on the volatile getters until a consistent pair is
      // seen.
      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // Both volatile reads sit inside the condition, so each failed attempt refreshes the block
        // and position together before checking them again.
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      // The left side repeats the same read-validate-spin sequence, after the right side is
      // settled.
      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      // rghtPos is a raw memory address used with UNSAFE. lftBlockAddr is an element index into
      // the left block, so the two advance in different units.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // With lftBlockAddr 10, the element at i = 2 is read from the start address plus 16 bytes
        // and added into left element 12.
        lftBlock.addDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
        rghtPos += Double.BYTES;
      }
    } finally {
      // The fence is released only when one was actually returned, so a null from acquireFence
      // needs no release.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each right element; for right values -2.5 and 3.0, Math.max
   * yields 0.0 and 3.0, so only 3.0 changes its left element. A NaN right value passes through
   * Math.max as NaN.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.addDouble(lftBlockAddr + i, Math.max(0, UNSAFE.getDouble(rghtPos)));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each right element; for right values -2.5 and 3.0, Math.min
   * yields -2.5 and 0.0, so left drops by 2.5 at the first position.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.addDouble(lftBlockAddr + i, Math.min(0, UNSAFE.getDouble(rghtPos)));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtraction is done by adding the negated right value, so left becomes left - right over
   * right's length.
   */
  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.addDouble(lftBlockAddr + i, -UNSAFE.getDouble(rghtPos));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of right; a right value of 4.0 takes 4.0 from left, while
   * -1.0 clamps to 0.0 and subtracts nothing.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.addDouble(lftBlockAddr + i, -Math.max(0, UNSAFE.getDouble(rghtPos)));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the negative part of right, which raises left: for a right value of -2.5,
   * -Math.min(0, -2.5) is 2.5 and is added.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.addDouble(lftBlockAddr + i, -Math.min(0, UNSAFE.getDouble(rghtPos)));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites left with right using writeDouble instead of addDouble; left elements at positions
   * from right.size() onward are left untouched.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        lftBlock.writeDouble(lftBlockAddr + i, UNSAFE.getDouble(rghtPos));
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Unlike the other operations, the sizes must match exactly; a left vector longer than right is
   * reported unequal.
   */
  @Override
  public boolean equals(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      // The size test comes before the casts and the bounds check, so vectors of different lengths
      // return false without touching either block.
      if (right.size() != left.size()) {
        return false;
      }
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Bit patterns are compared instead of values, so NaN matches NaN, while 0.0 and -0.0
        // count as different.
        if (Double.doubleToLongBits(UNSAFE.getDouble(rghtPos))
            != Double.doubleToLongBits((lftBlock.readDouble(lftBlockAddr + i)))) {
          // Returning early still runs the finally block, so the fence is released on this path
          // too.
          return false;
        }
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
    // Reached only after every element matched; two empty vectors skip the loop and compare equal.
    return true;
  }

  /**
   * Left and right here hold doubles, so integer, long and float operators are refused with
   * UnsupportedOperationException.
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
   * Applies the operator to each pair, writing operator(left, right) into left, without spinning
   * when a block reads as invalid.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Instead of spinning here, an invalid pair hands the whole operation to slowApplyAsDouble,
      // which starts again from the beginning.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // security in case of the block change
        slowApplyAsDouble(left, right, operator);
        return;
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // No left element has been written yet at this point, so restarting in the slow path cannot
      // apply the operator twice to the same element.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        // security in case of the block change
        slowApplyAsDouble(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        // Each element goes through applyOperation, which the slow path shares, so both paths
        // compute the same result per element.
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += Double.BYTES;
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
   * Similar to {@link #applyAsDouble(IVector, IVector, DoubleBinaryOperator)} but waits until
   * both blocks are valid before applying the operator.
   *
   * @param left the left vector
   * @param right the right vector
   * @param operator the binary operator {@link DoubleBinaryOperator}
   */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    // When called from applyAsDouble this acquires a second fence while the caller's is still
    // held; the caller releases its own fence after this method returns.
    Object fence = acquireFence();
    try {
      IBlockVector<DirectDoubleVectorBlock> rght = (IBlockVector<DirectDoubleVectorBlock>) right;
      IBlockVector<BufferDoubleVectorBlock> lft = (IBlockVector<BufferDoubleVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectDoubleVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(
            rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
          ;
        }
      }

      BufferDoubleVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(
            lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {
          ;
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; ++i) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += Double.BYTES;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Applies the operator method on the left double value with the right double value to write the
   * result in the left double.
   *
   * @param i the index of the value
   * @param operator the operation to apply
   * @param rghtPos the memory address of the right value
   * @param lftBlock the left block
   * @param lftBlockAddr the position of the left vector in its block
   */
  public static void applyOperation(
      int i,
      DoubleBinaryOperator operator,
      long rghtPos,
      BufferDoubleVectorBlock lftBlock,
      int lftBlockAddr) {
    // The left value is read before the write, and the operator receives left as its first
    // argument and right as its second, so a non-commutative operator such as subtraction gives
    // left - right.
    lftBlock.writeDouble(
        lftBlockAddr + i,
        operator.applyAsDouble(lftBlock.readDouble(lftBlockAddr + i), UNSAFE.getDouble(rghtPos)));
  }
}
