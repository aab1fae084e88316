/*
 * Combines a vector of longs stored at raw memory addresses into a vector of floats held in a
 * buffer block, one element at a time, for the first size() elements of the right vector. Each
 * arithmetic and copy method follows the same path. It acquires a fence, casts both IVector
 * arguments to block vectors, and checks the left range against the right length. It then resolves
 * a valid block and position for each side and walks the right side 8 bytes at a time while
 * indexing the left block by element. applyAsFloat tries the plain block reads first and hands the
 * whole call to slowApplyAsFloat when they do not validate.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own. Every method takes the float-side vector as left and the
 * long-side vector as right and casts them unchecked, so a vector of another block type fails with
 * ClassCastException when the cast or block assignment runs.
 */
public class DirectLongToBufferFloatVectorBinding extends AVectorBinding {
  /**
   * Adds each right long to the matching left float in place, so left[i] += right[i] for i from 0
   * to size(right) - 1. For example, right [3, -5] on left [1.0, 1.0] gives [4.0, -4.0]. Left
   * elements past the right length are untouched, and a right vector of size 0 changes nothing,
   * though both blocks are still resolved.
   */
  @Override
  public void plus(final IVector left, final IVector right) {
    // acquireFence may return null. The finally block releases only a non-null fence, and does so
    // even when checkIndex or a block access throws.
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      // The left range starting at 0 with rghtLen elements goes to checkIndex before any element
      // is read or written, because the loop below indexes left up to rghtLen - 1.
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      // The plain getBlock/getPosition reads are tried first. Only when that pair fails
      // validateBlock does the code re-read both through the volatile getters, inside one
      // condition, until a pair validates. The loop has no other exit and no pause, so it spins
      // for as long as the pair stays invalid.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      // The left side is resolved the same way, after the right side, so the two pairs are
      // captured one after the other rather than at a single instant.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      // rghtPos is an absolute address for UNSAFE.getLong. Element i of the right vector lies at
      // the starting address plus 8*i, e.g. element 2 at start + 16, which is why the loop steps
      // it by 8L.
      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      // The left side is addressed by element index within its block rather than by byte address,
      // so element i is at lftBlockAddr + i.
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Same path as plus, but each right value is first clamped with Math.max(0L, v), so negative
   * elements add 0. With right [3, -5] and left [1.0, 1.0] the result is [4.0, 1.0].
   */
  @Override
  public void plusPositiveValues(final IVector left, final IVector right) {

    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      // As in plus, only the first rghtLen left elements are checked and changed.
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, Math.max(0L, UNSAFE.getLong(rghtPos)));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Adds only the negative right values, because Math.min(0L, v) turns positives into 0. Right [3,
   * -5] on left [1.0, 1.0] gives [1.0, -4.0].
   */
  @Override
  public void plusNegativeValues(final IVector left, final IVector right) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, Math.min(0L, UNSAFE.getLong(rghtPos)));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Subtracts by adding the negated long. Right [3, -5] on left [1.0, 1.0] gives [-2.0, 6.0].
   */
  @Override
  public void minus(final IVector left, final IVector right) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        // Negation is done on the long before addFloat sees it; for Long.MIN_VALUE the negation
        // overflows back to Long.MIN_VALUE.
        lftBlock.addFloat(lftBlockAddr + i, -UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Subtracts only positive right values, because -max(0, v) is 0 for negatives. Right [3, -5] on
   * left [1.0, 1.0] gives [-2.0, 1.0].
   */
  @Override
  public void minusPositiveValues(final IVector left, final IVector right) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, -Math.max(0L, UNSAFE.getLong(rghtPos)));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Subtracts only negative right values, which raises left, because -min(0, v) is the magnitude
   * for negatives and 0 otherwise. Right [3, -5] on left [1.0, 1.0] gives [1.0, 6.0].
   */
  @Override
  public void minusNegativeValues(final IVector left, final IVector right) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.addFloat(lftBlockAddr + i, -Math.min(0L, UNSAFE.getLong(rghtPos)));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Overwrites left[i] with right[i] through writeFloat instead of accumulating with addFloat.
   * Right [3, -5] makes left [3.0, -5.0] whatever it held, and left elements beyond the right
   * length keep their values.
   */
  @Override
  public void copyFrom(final IVector left, final IVector right) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        lftBlock.writeFloat(lftBlockAddr + i, UNSAFE.getLong(rghtPos));
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  @Override
  public boolean equals(final IVector left, final IVector right) {
    return false;
  }

  /**
   * Only the float operator form is supported for this pair of block types. The int, long and
   * double forms throw UnsupportedOperationException naming the runtime class, before touching
   * either vector.
   */
  @Override
  public void applyAsInt(
          final IVector left,
          final IVector right,
          final IntBinaryOperator operator
  ) {
    throw new UnsupportedOperationException("This method is not implemented for this class " +
            getClass().getName());
  }

  @Override
  public void applyAsLong(
          final IVector left,
          final IVector right,
          final LongBinaryOperator operator
  ) {
    throw new UnsupportedOperationException("This method is not implemented for this class " +
            getClass().getName());
  }

  @Override
  public void applyAsDouble(
          final IVector left,
          final IVector right,
          final DoubleBinaryOperator operator
  ) {
    throw new UnsupportedOperationException("This method is not implemented for this class " +
            getClass().getName());
  }

  /**
   * Sets left[i] = operator(left[i], right[i]) for each right element. Unlike the arithmetic
   * methods, it does not spin when a block/position pair fails validateBlock; it hands the whole
   * call to slowApplyAsFloat and returns.
   */
  @Override
  public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    Object fence = acquireFence();

    try {
      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on
      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // The delegate repeats the casts, range check and block reads from scratch and takes its
        // own fence. This method's fence stays held until its finally runs after the return.
        slowApplyAsFloat(left, right, operator);
        return;
      }

      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      // An invalid left pair also sends the call to the slow path, which resolves both sides
      // again, including the right pair that already validated here.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsFloat(left, right, operator);
        return;
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      // Each step reads and writes only element i, in ascending order. An operator that throws
      // leaves the elements before i already updated, and the fence is still released.
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Gives the same result as applyAsFloat, but spins on the volatile getters until each side's
   * block and position validate, as the arithmetic methods do. In this class it is called from
   * applyAsFloat only after a failed validation there.
   */
  protected void slowApplyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      //@formatter:off
      final IBlockVector<DirectLongVectorBlock> rght = (IBlockVector<DirectLongVectorBlock>) right;
      final IBlockVector<BufferFloatVectorBlock> lft = (IBlockVector<BufferFloatVectorBlock>) left;
      final int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);
      //@formatter:on

      DirectLongVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();

      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), (
            rghtPosition = rght.getPositionVolatile()
        ))) {
        }
      }


      //@formatter:off
      BufferFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();

      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), (
            lftPosition = lft.getPositionVolatile()
        ))) {
        }
      }

      long rghtPos = getPos(rghtBlock, rghtPosition, 3);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);

      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += 8L;
      }
      //@formatter:on
    } finally {
      if (fence != null) { releaseFence(fence); }
    }
  }

  /**
   * Reads the current left float at lftBlockAddr + i, passes it with the long read at rghtPos to
   * the operator (left value first), and writes the result back to the same slot. rghtPos must
   * already point at element i because the caller advances it, so i is used only for the left
   * index.
   */
  public static void applyOperation(
          final int i,
          final FloatBinaryOperator operator,
          final long rghtPos,
          final BufferFloatVectorBlock lftBlock, final int lftBlockAddr
  ) {
    lftBlock.writeFloat(
        lftBlockAddr + i, operator.applyAsFloat(
            lftBlock.readFloat(lftBlockAddr + i),
            UNSAFE.getLong(rghtPos)
        )
    );
  }
}
