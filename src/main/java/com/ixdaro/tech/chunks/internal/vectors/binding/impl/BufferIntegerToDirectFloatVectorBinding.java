/*
 * Applies element-wise arithmetic from a vector of ints held in a buffer block onto a vector of
 * floats held in direct memory, writing the results into the left vector in place. Each working
 * method follows the same path: it acquires a fence, casts both vectors to block vectors, checks
 * the left against the right's length, and obtains a validated block and position for each side.
 * It then walks the right's length, reading ints through readInt and reading and writing floats
 * through UNSAFE at a raw address that advances 4 bytes per element. The fence is released in a
 * finally block, so an exception from a cast, the index check or an operator still releases it.
 * applyAsFloat tries the plain reads first and hands the call to slowApplyAsFloat, which spins on
 * the volatile reads, when either pair fails validation.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ABlockVector;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left vector backed by DirectFloatVectorBlock and a right vector backed by
 * BufferIntegerVectorBlock; passing vectors that are not IBlockVector instances fails with
 * ClassCastException at the casts.
 */
public class BufferIntegerToDirectFloatVectorBinding extends AVectorBinding {

  @Override
  public void plus(IVector left, IVector right) {
    // The fence may be null, and releaseFence is called in finally only for a non-null one.
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      // The left is checked from index 0 over the right's length because the loop below writes
      // that many floats into it. The right's length alone sets the count, so left elements past
      // it are not touched.
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // The block and position are read once with plain reads. If validateBlock rejects the pair,
      // the loop re-reads both through the volatile getters, repeating until a pair passes.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      // The same validation is done for the left side after the right, so both pairs are settled
      // before any memory is read or written.
      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      // The right is read by element index (rghtBlockAddr + i), while the left is addressed in
      // bytes. getPos yields the raw address of the left's first float, and the loop advances it
      // by 4, the size of a float.
      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        // This is a read-modify-write through UNSAFE at the raw address; for example, left 1.5f
        // and right 2 store 3.5f.
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos,
            UNSAFE.getFloat(lftPos) + Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos,
            UNSAFE.getFloat(lftPos) + Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minus(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos,
            UNSAFE.getFloat(lftPos) - Math.max(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos,
            UNSAFE.getFloat(lftPos) - Math.min(0, rghtBlock.readInt(rghtBlockAddr + i)));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void copyFrom(IVector left, IVector right) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        UNSAFE.putFloat(lftPos, rghtBlock.readInt(rghtBlockAddr + i));
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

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

  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      // Unlike the arithmetic methods, a failed validation does not spin here. The whole call is
      // handed to slowApplyAsFloat, which starts over with its own casts, index check and fence.
      // The return then exits through finally, which releases this call's fence after the fallback
      // has released its own.
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        slowApplyAsFloat(left, right, operator);
        return;
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        slowApplyAsFloat(left, right, operator);
        return;
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        // Each element goes through applyOperation with the address the loop advances, so the
        // operator sees left values in order from index 0.
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Fallback for applyAsFloat. Like the arithmetic methods, it spins on the volatile getters until
   * each block and position pair passes validateBlock, then runs the same per-element loop.
   */
  protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<BufferIntegerVectorBlock> rght = (IBlockVector<BufferIntegerVectorBlock>) right;
      IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;
      int rghtLen = rght.size();
      lft.checkIndex(0, rghtLen);

      BufferIntegerVectorBlock rghtBlock = rght.getBlock();
      long rghtPosition = rght.getPosition();
      if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
        while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(),
            rghtPosition = rght.getPositionVolatile())) {
        }
      }

      DirectFloatVectorBlock lftBlock = lft.getBlock();
      long lftPosition = lft.getPosition();
      if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
        while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(),
            lftPosition = lft.getPositionVolatile())) {
        }
      }

      int rghtBlockAddr = ABlockVector.getBlockPosition(rghtPosition);
      long lftPos = getPos(lftBlock, lftPosition, 2);
      for (int i = 0; i < rghtLen; i++) {
        applyOperation(i, operator, rghtBlock, rghtBlockAddr, lftPos);
        lftPos += 4;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Handles one element: it reads the float at lftPos, reads right element rghtBlockAddr + i
   * widened to float, and writes the operator's result back to lftPos. It is static and keeps no
   * state, so callers own both the address stepping and the index, and lftPos must already point
   * at left element i.
   */
  public static void applyOperation(int i,
      FloatBinaryOperator operator,
      BufferIntegerVectorBlock rghtBlock,
      int rghtBlockAddr,
      long lftPos) {
    UNSAFE.putFloat(lftPos, operator
        .applyAsFloat(UNSAFE.getFloat(lftPos), rghtBlock.readInt(rghtBlockAddr + i)));
  }
}
