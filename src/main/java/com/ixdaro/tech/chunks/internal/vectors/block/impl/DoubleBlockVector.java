/*
 * Stores a vector of doubles in a block, where the inherited position field holds the block id and
 * the in-block offset packed together. Each fast-path operation acquires a fence, reads the block,
 * unpacks the id from position and compares it with the block's id. When they match, the packed
 * offset is used to call the block directly; otherwise a slow method from the parent handles the
 * call. Int, long, float and Number writes are widened to double and routed through writeDouble.
 * Sorting and cloning copy into heap arrays, while createVector builds DoubleFixedBlockVector
 * views on the same block.
 */
package com.ixdaro.tech.chunks.internal.vectors.block.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.core.internal.index.Bits;

import java.util.Arrays;

/**
 * {@link ABlockVector} specialized for double primitive types.
 *
 * @see ABlockVector
 * @see ABlockVectorAllocator
 *
 * @param <B> double-compatible {@link IBlock}.
 *
 */
public class DoubleBlockVector<B extends IBlock> extends ABlockVector<B> {

  /**
   * Main constructor.
   *
   * @param block the underlying block
   * @param position the position of the vector in the block
   * @param length the length of the vector
   */
  public DoubleBlockVector(final B block, final int position, final int length) {
    super(block, position, length);
  }

  /**
   * Sorts a copy taken under the fence, so the block keeps its original order. Arrays.sort places
   * NaN last and -0.0 before 0.0.
   */
  @Override
  public ITransientVector sort() {
    final Object fence = acquireFence();
    try {
      final double[] a = toDoubleArray();
      Arrays.sort(a);
      return ArrayVectorUtils.doubleVector(a);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public Double read(final int index) {
    return readDouble(index);
  }

  /**
   * The packed offset from unpack2 is used only when the block's id equals the id packed in
   * position. For example, a position packing block id 7 with offset 40 and index 2 reads slot 42
   * of block 7.
   */
  @Override
  public double readDouble(final int index) {
    final Object fence = acquireFence();
    try {
      checkIndex(index);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        return slowReadDouble(index);
      }
      final int position = Bits.unpack2(pos);
      return block.readDouble(position + index);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Only Number values are stored, converted with doubleValue.
   */
  @Override
  public void write(final int index, final Object value) {
    if (value instanceof Number number) {
      writeDouble(index, number.doubleValue());
    }
  }

  /**
   * Narrower types are widened to double. A long above 2^53 in magnitude can lose precision in
   * that conversion.
   */
  @Override
  public void writeInt(final int index, final int value) {
    writeDouble(index, value);
  }

  @Override
  public void writeLong(final int index, final long value) {
    writeDouble(index, value);
  }

  @Override
  public void writeFloat(final int index, final float value) {
    writeDouble(index, value);
  }

  @Override
  public void writeDouble(final int index, final double value) {
    final Object fence = acquireFence();
    try {
      checkIndex(index);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowWriteDouble(index, value);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.writeDouble(position + index, value);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    addDouble(position, addedValue);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    addDouble(position, addedValue);
  }

  @Override
  public void addFloat(final int position, final float addedValue) {
    addDouble(position, addedValue);
  }

  /**
   * readDouble and writeDouble each take their own fence as well. The outer fence is held across
   * both nested calls, so the read and the write happen under one fence.
   */
  @Override
  public void addDouble(final int position, final double addedValue) {
    final Object fence = acquireFence();
    try {
      writeDouble(position, readDouble(position) + addedValue);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Each copyFrom takes the same fast path as writeDouble and falls back to a type-specific slow
   * method when the ids differ. checkIndex(0, src.length) runs first, so an oversized array fails
   * before any write.
   */
  @Override
  public void copyFrom(final int[] src) {
    final Object fence = acquireFence();
    try {
      checkIndex(0, src.length);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowWriteInt(src);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.write(position, src);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void copyFrom(final long[] src) {
    final Object fence = acquireFence();
    try {
      checkIndex(0, src.length);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowWriteLong(src);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.write(position, src);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void copyFrom(final float[] src) {
    final Object fence = acquireFence();
    try {
      checkIndex(0, src.length);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowWriteFloat(src);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.write(position, src);
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void copyFrom(final double[] src) {
    final Object fence = acquireFence();
    try {
      checkIndex(0, src.length);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowWriteDouble(src);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.write(position, src);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Only the double array copy gets a fast path here, and checkIndex runs before the block is
   * read.
   */
  @Override
  public void copyTo(final double[] dst) {
    final Object fence = acquireFence();
    try {
      checkIndex(0, dst.length);
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        slowTransferDouble(dst);
        return;
      }
      final int position = Bits.unpack2(pos);
      block.transfer(position, dst);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Sub-vectors are fixed views on the same block at the given offset, not copies.
   */
  @Override
  protected DoubleFixedBlockVector<B> createVector(final B block, final int position, final int length) {
    return new DoubleFixedBlockVector<>(block, position, length);
  }

  /**
   * Divides sumDouble by length, so an empty vector gives 0.0 / 0, which is NaN.
   */
  @Override
  public double average() {
    final Object fence = acquireFence();
    try {
      return sumDouble() / this.length;
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Passes the whole window of length values to the block without an index check. A mismatched id
   * goes to slowQuantileDouble instead.
   */
  @Override
  public double quantileDouble(final double r) {
    final Object fence = acquireFence();
    try {
      final B block = getBlock();
      final long pos = this.position;
      final int id = block.getId();
      final int posId = Bits.unpack1(pos);
      if (id != posId) {
        return slowQuantileDouble(r);
      }
      final int position = Bits.unpack2(pos);
      return block.quantileDouble(position, this.length, r);
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Sums the squares of length values starting at the given offset in the given block. For values
   * 1 and 3 that is 1 + 9 = 10.
   */
  @Override
  protected double squaredEuclideanDistance(final B block, final int position) {
    final Object fence = acquireFence();
    try {
      double s = 0.;
      for (int i = 0; i < this.length; i++) {
        final double a = block.readDouble(position + i);
        s += a * a;
      }
      return s;
    } finally {
      releaseFence(fence);
    }
  }

  /**
   * Copies the values into a fresh double array under the fence, so the clone no longer depends on
   * the block.
   */
  @Override
  public IVector cloneOnHeap() {
    final Object fence = acquireFence();
    try {
      return ArrayVectorUtils.doubleVector(toDoubleArray());
    } finally {
      releaseFence(fence);
    }
  }

}
