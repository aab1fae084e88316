package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A chunk of floats backed by an array, as {@link ArrayChunkLong} for longs: the value of a row is
 * the element of the array at that index. The row searches are those of {@link AChunk}, on the
 * boxed values.
 */
public class ArrayChunkFloat extends AChunk<Float> implements IChunkFloat, Serializable {

  private static final long serialVersionUID = 60100L;

  /** The data held in this chunk. */
  protected final float[] data;

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   */
  public ArrayChunkFloat(final int size) {
    // A new array starts every row at 0.
    this(new float[size]);
  }

  /**
   * Constructor.
   *
   * @param data Array to be used as content, not copied
   */
  public ArrayChunkFloat(final float[] data) {
    // The array is shared with the caller, and capacity() is its length.
    this.data = data;
  }

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   * @param initialValue Initial value of every row
   */
  public ArrayChunkFloat(final int size, final float initialValue) {
    this(size);
    // A fresh array is already zero, so the fill is skipped. An initial -0f leaves +0f, since -0f
    // != 0f is false.
    if (initialValue != 0f) {
      fill(initialValue);
    }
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
  public Float read(final int position) {
    return this.readFloat(position);
  }

  @Override
  public float readFloat(final int position) {
    return this.data[position];
  }

  @Override
  public int readInt(final int position) {
    // The cast truncates toward zero. NaN becomes 0, and large values clamp to the int bounds.
    return (int) this.data[position];
  }

  @Override
  public long readLong(final int position) {
    return (long) this.data[position];
  }

  @Override
  public double readDouble(final int position) {
    // Widening float to double is exact.
    return this.data[position];
  }

  @Override
  public void write(final int position, final Object value) {
    // A null value fails on unboxing, since this chunk has no null representation.
    this.writeFloat(position, (Float) value);
  }

  @Override
  public void writeFloat(final int position, final float value) {
    this.data[position] = value;
  }

  @Override
  public void addFloat(final int position, final float addedValue) {
    // Sums are rounded to float precision on every add.
    this.data[position] += addedValue;
  }

  @Override
  public void writeInt(final int position, final int value) {
    // Ints beyond 2^24 may round, e.g. 16777217 is stored as 16777216.
    this.writeFloat(position, value);
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    this.addFloat(position, addedValue);
  }

  @Override
  public void writeLong(final int position, final long value) {
    // Longs lose precision the same way, past 2^24 in magnitude.
    this.writeFloat(position, value);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    this.addFloat(position, addedValue);
  }

  @Override
  public boolean equals(final int position, final float value) {
    // Float.compare makes NaN equal to NaN and 0f differ from -0f.
    return Float.compare(value, this.data[position]) == 0;
  }

  @Override
  public void fill(final float value) {
    Arrays.fill(this.data, value);
  }

  @Override
  public void reset() {
    // Nothing to do
  }

  @Override
  public Runnable destroy() {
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
  public IChunk<Float> compress(final IRowMapping mapping, final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Float> defaultChunkCreator) {
    return ChunkCompressionUtil
        .compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }
}
