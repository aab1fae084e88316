package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.io.Serializable;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * A chunk of ints backed by an array, as {@link ArrayChunkLong} for longs: the value of a row is
 * the element of the array at that index. The row searches are those of {@link AChunk}, on the
 * boxed values.
 */
public class ArrayChunkInteger extends AChunk<Integer> implements IConcurrentChunkInteger, IChunkPrimitiveInteger, Serializable {

  /**
   * Changing this value stops previously serialized chunks from being read back.
   */
  private static final long serialVersionUID = 60100L;

  /** The data held in this chunk. */
  protected final int[] data;

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   */
  public ArrayChunkInteger(final int size) {
    // A new int array starts with every element at zero.
    this(new int[size]);
  }

  /**
   * Constructor.
   *
   * @param data Array to be used as content, not copied
   */
  public ArrayChunkInteger(final int[] data) {
    // Writes through this chunk and through any other holder of the array see each other;
    // compressAsNotNullable in the nullable subclass relies on this sharing.
    this.data = data;
  }

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   * @param initialValue Initial value of every row
   */
  public ArrayChunkInteger(final int size, final int initialValue) {
    this(size);
    // Zero is already the content of a new array, so the fill pass only runs for other initial
    // values.
    if (initialValue != 0) {
      fill(initialValue);
    }
  }

  /** Any int can be held. */
  @Override
  public int getBoundary() {
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    return this.data.length;
  }

  @Override
  public boolean isNull(final int position) {
    // Every slot holds a primitive, so no position is ever reported as null.
    return false;
  }

  @Override
  public Integer read(final int position) {
    return this.readInt(position);
  }

  @Override
  public int readInt(final int position) {
    return this.data[position];
  }

  @Override
  public long readLong(final int position) {
    return this.data[position];
  }

  @Override
  public float readFloat(final int position) {
    // Conversion to float can round ints beyond 2^24 in magnitude, e.g. 16777217 reads as
    // 16777216.0.
    return this.data[position];
  }

  @Override
  public double readDouble(final int position) {
    return this.data[position];
  }

  @Override
  public void write(final int position, final Object value) {
    // A null value fails on unboxing, since this chunk has no null representation.
    this.writeInt(position, (Integer) value);
  }

  @Override
  public void writeInt(final int position, final int value) {
    this.data[position] = value;
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    // Overflow wraps as in Java int arithmetic, e.g. Integer.MAX_VALUE plus 1 stores
    // Integer.MIN_VALUE.
    this.data[position] += addedValue;
  }

  @Override
  public void writeLong(final int position, final long value) {
    // The cast keeps only the low 32 bits, e.g. 4294967297L is written as 1.
    this.writeInt(position, (int) value);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    // The added value is truncated to its low 32 bits before the addition.
    this.addInt(position, (int) addedValue);
  }

  @Override
  public boolean equals(final int position, final int value) {
    return value == this.data[position];
  }

  @Override
  public void fill(final int value) {
    Arrays.fill(this.data, value);
  }

  @Override
  public void reset() {
    // Nothing to do
  }

  @Override
  public Runnable destroy() {
    // The array is ordinary heap memory left to the garbage collector, so there is nothing to
    // release.
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // Estimate of 40 bytes of fixed overhead plus 4 bytes per element.
    return 40L + (4L * this.data.length);
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0L;
  }

  @Override
  public IChunk<Integer> compress(final IRowMapping mapping, final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Integer> defaultChunkCreator) {
    return ChunkCompressionUtil
        .compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public int readIntVolatile(final int position) {
    // The position is widened to long before the shift so the byte offset cannot overflow int.
    // Unsafe makes no bounds check, so callers must keep position below capacity().
    return UNSAFE.getIntVolatile(this.data, intArrayBase + ((long) position << intArrayShift));
  }

  @Override
  public void writeIntVolatile(final int position, final int value) {
    // The volatile write is seen by readIntVolatile on other threads.
    UNSAFE.putIntVolatile(this.data, intArrayBase + ((long) position << intArrayShift), value);
  }

  @Override
  public boolean compareAndSet(final int position, final int expectedValue, final int updatedValue) {
    // Atomic compare-and-swap on a single element; returns false without writing when the current
    // value differs from the expected value.
    return UNSAFE.compareAndSwapInt(
        this.data, intArrayBase + ((long) position << intArrayShift), expectedValue, updatedValue);
  }

  /** Unsafe. */
  protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
  /** Base offset of int arrays. */
  protected static final int intArrayBase = UnsafeUtil.arrayBaseOffset(int[].class);
  /** Scale shift. */
  protected static final int intArrayShift = UnsafeUtil.arrayIndexShift(int[].class);
}
