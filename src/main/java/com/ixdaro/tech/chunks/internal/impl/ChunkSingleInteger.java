/*
 * Stores one int that stands for every position of a chunk of chunkSize rows. Every typed read
 * goes through readInt, which returns the stored value, and read boxes it while readLong,
 * readFloat and readDouble widen it. writeInt and write accept only a value equal to the stored
 * one and otherwise throw UnsupportedOperationException. transfer fills destination rows with the
 * value, and compress keeps it under a new size. getBoundary reports the stored value and getOrder
 * always reports 0. No off-heap memory is held and destroy has nothing to release.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Objects;

/**
 * Implements a sandwiched integer chunk optimized for a single value.
 */
public class ChunkSingleInteger extends AChunk<Integer>
    implements IChunkPrimitiveInteger, IChunkSingleValue<Integer> {

  /** The single value to be returned. */
  protected final int value;

  /** The capacity of the chunk */
  protected final int chunkSize;

  /**
   * Constructor.
   *
   * @param chunkSize the capacity of the chunk
   * @param value the single value to be returned
   */
  public ChunkSingleInteger(final int chunkSize, final int value) {
    this.value = value;
    this.chunkSize = chunkSize;
  }

  @Override
  public Integer getValue() {
    return this.value;
  }

  /**
   * Returns the single stored value; it never changes because the field is final.
   */
  @Override
  public int getBoundary() {
    return this.value;
  }

  @Override
  public int getOrder() {
    return 0;
  }

  @Override
  public int capacity() {
    return this.chunkSize;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public boolean isNull(final int position) {
    return false;
  }

  /**
   * read and the widening reads all delegate to readInt, so a subclass overriding readInt changes
   * every typed read at once.
   */
  @Override
  public Integer read(final int position) {
    return readInt(position);
  }

  @Override
  public int readInt(final int position) {
    return this.value;
  }

  @Override
  public long readLong(final int position) {
    return readInt(position);
  }

  /**
   * Widening int to float rounds above 2^24: a stored 16777217 reads here as 16777216.0f, while
   * readLong and readDouble stay exact.
   */
  @Override
  public float readFloat(final int position) {
    return readInt(position);
  }

  @Override
  public double readDouble(final int position) {
    return readInt(position);
  }

  /**
   * Only the odd slots of rowsMapping, the destination rows, are read; the value written is the
   * same for each row.
   */
  @Override
  public void transfer(
      final IWritableTable destination,
      final int destinationColumn,
      final int[] rowsMapping,
      final int numRows) {
    for (int i = 0; i < numRows; i++) {
      final int to = rowsMapping[(i << 1) + 1];
      destination.writeInt(to, destinationColumn, this.value);
    }
  }

  @Override
  public void reset() {
    // nothing
  }

  @Override
  public Runnable destroy() {
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0;
  }

  /**
   * 16 header bytes plus 4 for chunkSize and 4 for the int give 24 bytes.
   */
  @Override
  protected long getOnHeapMemoryUsed() {
    long footprint = 16L; // Object Header

    footprint += 4L; // int chunkSize
    footprint += 4L; // int value
    return footprint;
  }

  @Override
  public boolean equals(final int position, final int value) {
    return this.value == value;
  }

  /**
   * Objects.equals boxes this.value as an Integer, so a Long 5L against a stored 5 throws, even
   * though writeInt(position, 5) would pass.
   */
  @Override
  public void write(final int position, final Object value) {
    if (!Objects.equals(this.value, value)) {
      throw new UnsupportedOperationException(
          "Intended to write the value "
              + value
              + " in a "
              + getClass().getSimpleName()
              + ", but this class only supports writing the value "
              + this.value);
    }
  }

  /**
   * Only an exact int match is accepted; position is not checked.
   */
  @Override
  public void writeInt(final int position, final int value) {
    if (this.value != value) {
      throw new UnsupportedOperationException(
          "Intended to write the value "
              + value
              + " in a "
              + getClass().getSimpleName()
              + ", but this class only supports writing the value "
              + this.value);
    }
  }

  /**
   * The identity mapping returns this same chunk; any other mapping builds a new chunk of
   * newChunkSize with the same value, without reading arrayMapping.
   */
  @Override
  public IChunkInteger compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Integer> defaultChunkCreator) {
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }
    return new ChunkSingleInteger(newChunkSize, this.value);
  }

  /**
   * The argument must be an Integer or null; another type throws ClassCastException.
   */
  @Override
  public boolean matches(final Object value) {
    return value != null && ((Integer) value).intValue() == this.value;
  }

  @Override
  public String toString() {
    return getClass().getName() + "(value=" + this.value + ")";
  }

  /**
   * Rejected for every addedValue, including zero.
   */
  @Override
  public void addInt(final int position, final int addedValue) {
    throw new UnsupportedOperationException(
        getClass().getSimpleName() + " does not support writing");
  }

  /**
   * Rejected even when value equals the stored one.
   */
  @Override
  public void fill(final int value) {
    throw new UnsupportedOperationException(
        getClass().getSimpleName() + " does not support writing");
  }
}
