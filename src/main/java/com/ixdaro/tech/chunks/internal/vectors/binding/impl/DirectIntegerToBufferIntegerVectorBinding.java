/*
 * Applies element-wise int arithmetic, copying, comparison and custom operators between two
 * vectors, where the right vector's values are read straight from memory through UNSAFE and the
 * left vector is a buffer block changed through addInt, writeInt and readInt. Each public method
 * follows the same path: acquire a fence, cast both arguments to block vectors, check the left
 * vector's range against the right's size, then resolve a matching block and position for the
 * right and then the left vector. It then walks a byte address on the right and an element index
 * on the left in step. The fence is released in a finally block, and only when acquireFence
 * returned a non-null object.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding in which the left operand is backed by a BufferIntegerVectorBlock and the right by a
 * DirectIntegerVectorBlock; the right vector's size sets how many elements each method touches.
 */
public class DirectIntegerToBufferIntegerVectorBinding extends AVectorBinding {
  @Override
  public void plus(IVector left, IVector right) {
    // The fence is taken before any cast or check, so the finally block also releases it when a
    // cast or range check throws.
    Object fence = acquireFence();
    try {

      // Raw casts: an argument that is not an IBlockVector fails here with ClassCastException,
      // while a wrong block type only fails at the typed getBlock assignment below.
      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      // Only the first rghtLen left elements are read or written; left elements past that index
      // are left unchanged.
      int rghtLen = rght.size();
      // The left range check runs before either block is fetched, so it happens before any element
      // is written.
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The block and position are used together below, so when validateBlock rejects the plain
      // reads, both are re-read through the volatile getters until the pair passes.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        do {
          rghtBlock = rght.getBlockVolatile();
          rghtPosition = rght.getPositionVolatile();
        } while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));

      }
      // The left block and position are resolved the same way, but only after the right pair has
      // been settled.
      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        do {
          lftBlock = lft.getBlockVolatile();
          lftPosition = lft.getPositionVolatile();
        } while (!ABlockVector.validateBlock(lftBlock, lftPosition));

      }
      // The right cursor is a raw memory address that advances by Integer.BYTES per element, while
      // the left side is indexed by element; for three elements starting at address p, reads
      // happen at p, p+4 and p+8 against left indices lftBlockAddr, lftBlockAddr+1 and
      // lftBlockAddr+2.
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // addInt adds to the value already held on the left, so the left vector accumulates rather
        // than being replaced.
        lftBlock.addInt(lftBlockAddr+i, UNSAFE.getInt(rghtPos));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Negative right values contribute zero; right {3, -2} adds 3 to the first left element
        // and 0 to the second.
        lftBlock.addInt(lftBlockAddr+i, Math.max(0, UNSAFE.getInt(rghtPos)));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Only negative right values count; right {3, -2} adds 0 to the first left element and -2
        // to the second.
        lftBlock.addInt(lftBlockAddr+i, Math.min(0, UNSAFE.getInt(rghtPos)));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Subtraction is done by adding the negated value; Integer.MIN_VALUE negates to itself in
        // Java int arithmetic, so it is added unchanged.
        lftBlock.addInt(lftBlockAddr+i, -UNSAFE.getInt(rghtPos));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Only positive right values are subtracted; right {4, -3} adds -4 and then 0.
        lftBlock.addInt(lftBlockAddr+i, -Math.max(0, UNSAFE.getInt(rghtPos)));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // Negating the clamped value turns negative right values into additions; right -5 adds 5
        // to the left element, and right 7 adds 0.
        lftBlock.addInt(lftBlockAddr+i, -Math.min(0, UNSAFE.getInt(rghtPos)));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // writeInt replaces the left value instead of adding to it, so this copies the right
        // vector into the left one's first rghtLen slots.
        lftBlock.writeInt(lftBlockAddr+i, UNSAFE.getInt(rghtPos));
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      // Sizes are compared before any cast, so vectors of different lengths return false without
      // touching memory; two empty vectors skip the loop and return true.
      if(right.size() != left.size()){return false;}

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        // The loop stops at the first differing element, so later elements are never read once a
        // mismatch is found.
        if(UNSAFE.getInt(rghtPos) != lftBlock.readInt(lftBlockAddr + i)){return false;}
        rghtPos += Integer.BYTES;
      }

      return true;

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Unlike the other methods, this path does not retry: the first failed validation hands the
      // whole call to slowApplyAsInt.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        // No element has been written yet, so the slow path can start over from the size check
        // with its own fence; the return still passes through this method's finally block, which
        // releases the outer fence.
        slowApplyAsInt(left, right, operator);
        return;

      }
      BufferIntegerVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      // A rejected left pair also hands off to the slow path, which resolves both pairs again from
      // the start.
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsInt(left, right, operator);
        return;
      }
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      // Each step reads the current left value and writes back the operator's result, so the
      // operator sees left values as they were before this call.
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }

  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    // Always throws; this binding only supports int operators.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    // Always throws, like the long variant.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    // Always throws, like the long variant.
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Retrying version of applyAsInt: it re-reads the size, checks the range again, and spins on the
   * volatile getters for both block and position pairs until validateBlock accepts them, then runs
   * the same loop as the fast path.
   */
  protected void slowApplyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector) right;
      IBlockVector<BufferIntegerVectorBlock> lft = (IBlockVector) left;

      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      DirectIntegerVectorBlock rghtBlock = rght.getBlock();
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
      // The address and index are computed only after both pairs are settled, so a retry above
      // never leaves a stale starting point.
      long rghtPos = getPos(rghtBlock, rghtPosition, 2);
      int lftBlockAddr = ABlockVector.getBlockPosition(lftPosition);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtPos, lftBlock, lftBlockAddr);
        rghtPos += Integer.BYTES;
      }

    } finally {
      if (fence != null) releaseFence(fence);
    }
  }

  /**
   * The left value is passed as the operator's first argument and the right value as its second,
   * and the result overwrites the left element; with (a, b) -> a * b, left 2 and right 5 store 10.
   */
  public static void applyOperation(int i, IntBinaryOperator operator, long rghtPos, BufferIntegerVectorBlock lftBlock, int lftBlockAddr) {
    lftBlock.writeInt(lftBlockAddr + i, operator.applyAsInt(lftBlock.readInt(lftBlockAddr + i), UNSAFE.getInt(rghtPos)));
  }
}
