/*
 * Represents a boolean chunk in which every row holds the same value, so only the value and the
 * row count are stored. Reads return that value for any row, and no row is ever null. Writes are
 * accepted only when they match the stored value; anything else throws. Compression just builds a
 * new constant chunk of the requested size.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkSingleValue;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.util.Objects;

public class ChunkSingleBoolean extends AChunk<Boolean>
    implements IChunkBoolean, IChunkSingleValue<Boolean> {

	protected final boolean value;
	/**
	 * Reported as capacity. No row index is checked against it.
	 */
	protected final int chunkSize;

	public ChunkSingleBoolean(int chunkSize, final boolean value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

  @Override
  public Boolean getValue() {
    return this.value;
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
  public boolean isNull(final int row) {
    return false;
  }

  @Override
  public Boolean read(int row) {
    return this.value;
  }

  @Override
  public boolean readBoolean(int at) {
    return this.value;
  }

  @Override
	public void transfer(IWritableTable table, final int column, final int[] rowMapping, int nbRows) {
		for (int i = 0; i < nbRows; i++) {
			final int toI = rowMapping[(i << 1) + 1];
			table.writeBoolean(toI, column, this.value);
		}
	}

  @Override
  public void reset() {
    // nothing
  }

	@Override
	public Runnable destroy() {
		// Nothing is allocated off heap, so there is nothing to release.
		return ActiveCollector.EMPTY_CLEANER;
	}

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // Estimate: 16 bytes of object header, 4 for chunkSize and 1 for value, giving 21.
    long footprint = 16L;

    // int chunkSize
    footprint += 4L;

    // boolean
    footprint += 1L;

    return footprint;
  }

  @Override
  public boolean equals(int at, boolean x) {
    return this.value == x;
  }

  @Override
  public void write(int at, Object object) {
    // this.value is boxed, so a write succeeds only for a Boolean equal to it. Null or any other
    // type throws, even when it is truthy.
    if (!Objects.equals(this.value, object)) {
      throw new UnsupportedOperationException(
          "Intended to write the value "
              + object
              + " in a "
              + this.getClass().getSimpleName()
              + ", but this class only supports writing the value "
              + this.value);
    }
  }

  @Override
  public void writeBoolean(int at, boolean boo) {
    if (boo != this.value) {
      throw new UnsupportedOperationException(
          "Intended to write the value "
              + boo
              + " in a "
              + this.getClass().getSimpleName()
              + ", but this class only supports writing the value "
              + this.value);
    }
  }

  @Override
  public IChunkBoolean compress(
      IRowMapping mapping,
      final int[] compressedRows,
      final int newchunksize,
      final IChunkFactory<Boolean> defaultChunkCreator) {
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }
    // There is no per-row data to move, so any non-identity mapping just yields a constant chunk
    // of the new size.
    return new ChunkSingleBoolean(newchunksize, this.value);
  }

  @Override
  public boolean matches(Object object) {
    // Null never matches. A non-Boolean argument fails the cast with ClassCastException.
    return object != null && ((Boolean) object) == this.value;
  }

  @Override
  public String toString() {
    return this.getClass().getName() + "(value=" + this.value + ")";
  }

  @Override
  public void fill(boolean value) {
    // Throws even when value equals the stored one, unlike write and writeBoolean.
    throw new UnsupportedOperationException(this.getClass().getSimpleName() + " does not support writing");
  }
}
