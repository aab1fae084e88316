package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * A chunk of doubles backed by an array that also holds null values, as
 * {@link ArrayChunkLongNullable} for longs: a bit per row tells whether the row is null.
 */
public class ArrayChunkDoubleNullable extends ArrayChunkDouble implements IChunkDouble, IArrayNullable, IChunkNullable<Double> {

  private static final long serialVersionUID = 60100L;

  /** One bit per row, set when the row is null. */
  private final long[] nullable;

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   */
  public ArrayChunkDoubleNullable(final int size) {
    super(size);
    this.nullable = ArrayChunkNullable.createNullable(size);
  }

  @Override
  public Double read(final int position) {
    // A null row still holds a stored value, usually 0, which must not be returned.
    if (isNull(position)) {
      return null;
    }
    return super.readDouble(position);
  }

  @Override
  public void writeDouble(final int position, final double value) {
    // The parent's writeInt, writeLong and writeFloat all go through this override, so every typed
    // write clears the null flag.
    super.writeDouble(position, value);
    ArrayChunkNullable.setNotNull(this.nullable, position);
  }

  @Override
  public void write(final int position, final Object value) {
    if (value == null) {
      // The parent method is called so that only setNull touches the flag. Null rows hold 0.
      super.writeDouble(position, 0d);
      ArrayChunkNullable.setNull(this.nullable, position);
    } else {
      // The parent unboxes and calls this.writeDouble, which clears the flag.
      super.write(position, value);
    }
  }

  @Override
  public void addDouble(final int position, final double value) {
    // Adding to a row nulled by write(null) adds to its stored 0, so null plus 2.5 reads back 2.5,
    // not null.
    super.addDouble(position, value);
    ArrayChunkNullable.setNotNull(this.nullable, position);
  }

  @Override
  public void reset() {
    super.reset();
    // The parent reset leaves the values as they are; only the flags change.
    ArrayChunkNullable.clear(this.nullable);
  }

  @Override
  public boolean isNull(final int position) {
    return ArrayChunkNullable.isNull(this.nullable, position);
  }

  @Override
  public void transfer(final IWritableTable destination,
      final int destinationColumn,
      final int[] rowsMapping,
      final int numRows) {
    // The parent copies raw values, including the 0 held by null rows. The loop below then
    // overwrites those destinations with null.
    super.transfer(destination, destinationColumn, rowsMapping, numRows);
    // rowsMapping holds (source, destination) pairs. {3, 0, 7, 1} copies row 3 to 0 and row 7 to
    // 1.
    int j = 0;
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      if (isNull(from)) {
        destination.write(to, destinationColumn, null);
      }
    }
  }

  @Override
  public void fill(final double value) {
    super.fill(value);
    // After a fill every row has a value, so no row stays null.
    ArrayChunkNullable.setAllNotNull(this.nullable);
  }

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    if (isNull(position)) {
      cell.writeNull();
    } else {
      cell.writeDouble(readDouble(position));
    }
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    if (cell.isNull()) {
      write(position, null);
    } else {
      writeDouble(position, cell.readDouble());
    }
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // This adds 32 bytes plus 8 bytes per flag word.
    return super.getOnHeapMemoryUsed() + 8L + 16L + 8L + 8L * this.nullable.length;
  }

  /**
   * The word count is not in the stream, so this array must already be sized from the same row
   * count as the writer's.
   */
  protected void readFlags(final DataInput input) throws IOException {
    for (int i = 0; i < this.nullable.length; i++) {
      this.nullable[i] = input.readLong();
    }
  }

  protected void writeFlags(final DataOutput output) throws IOException {
    for (int i = 0; i < this.nullable.length; i++) {
      output.writeLong(this.nullable[i]);
    }
  }

  Object writeReplace() throws ObjectStreamException {
    // Java serialization writes a Serializer in place of this chunk. Its readResolve returns the
    // rebuilt chunk.
    return new Serializer(this);
  }

  @Override
  public IChunk<Double> compress(final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Double> defaultChunkCreator) {
    return ChunkCompressionUtil.compressChunkDouble(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public IChunk<Double> compressAsNotNullable(final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<Double> defaultChunkCreator) {
    // With the identity mapping the values array is shared, not copied, and the flags are dropped.
    // Null rows then read as their stored value.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return new ArrayChunkDouble(this.data);
    }
    // It uses the same allocator and settings, but allocates double chunks without null flags.
    final IChunkFactory<Double> nonNullableFactory = new ChunkFactory<>(
        defaultChunkCreator.getChunkAllocator(),
        defaultChunkCreator.isTransient(),
        defaultChunkCreator.getAllocationSettings(),
        (IChunkAllocator allocator, IAllocationSettings allocationSettings, int size) ->
            allocator.allocateChunkDouble(size, false));
    final IChunk<Double> compressed = nonNullableFactory.createChunk(newChunkSize);
    // arrayMapping holds pairs, so half its length is the number of rows moved.
    Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
    return new SparseChunk<>(compressed, mapping);
  }

  @Override
  public Runnable destroyNullFlags() {
    // The flags are a plain heap array, so there is nothing to release.
    return ActiveCollector.EMPTY_CLEANER;
  }

  /** Explicit serialization of {@link ArrayChunkDoubleNullable}: the flags, then the values not null. */
  private static class Serializer implements Externalizable {

    ArrayChunkDoubleNullable chunk;

    /**
     * Externalizable needs a public no-argument constructor to read.
     */
    public Serializer() {
      super();
    }

    Serializer(final ArrayChunkDoubleNullable chunk) {
      super();
      this.chunk = chunk;
    }

    Object readResolve() throws ObjectStreamException {
      return this.chunk;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
      final ArrayChunkDoubleNullable chunk = this.chunk;
      final int length = chunk.capacity();
      out.writeInt(length);
      chunk.writeFlags(out);
      // Only values that are not null are written. For example, 10 rows with 3 nulls write 7
      // doubles after the flags.
      for (int i = 0; i < length; i++) {
        if (!chunk.isNull(i)) {
          out.writeDouble(chunk.readDouble(i));
        }
      }
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
      final int length = in.readInt();
      final ArrayChunkDoubleNullable chunk = new ArrayChunkDoubleNullable(length);
      chunk.readFlags(in);
      for (int i = 0; i < length; i++) {
        if (!chunk.isNull(i)) {
          // Null rows are skipped and keep the 0 of the new array.
          chunk.writeDouble(i, in.readDouble());
        }
      }
      this.chunk = chunk;
    }
  }
}
