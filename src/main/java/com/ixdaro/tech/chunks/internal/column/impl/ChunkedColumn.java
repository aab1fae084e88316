/*
 * Stores values of a given type code in chunks, adding to AChunkedColumn the chunk allocation,
 * decorated-value access, type-code serialization and cursor choice. Chunks come from a
 * ChunkFactory that is built lazily on the first allocation from the transient flag, the
 * allocation settings and a callback that hands the data type and size to the allocator. Settings
 * are taken from the constructor or, when null, derived from the type code. Because both the
 * settings and the factory are transient, readExternal rebuilds the settings from the type code,
 * and the factory is recreated on the next allocation.
 */
package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.cursor.impl.BooleanArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.DoubleArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.FloatArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.IntegerArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.LongArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of a {@link IColumn} that stores the data in chunks.
 */
public class ChunkedColumn<K>
    extends AChunkedColumn<K, IChunk<K>>
    implements IVectorArrayWriter, IDecoratedArray<Object> {

  /**
   * Shared zero-length array handed to the base constructor, so a new column has no chunks and a
   * capacity of 0 until it is expanded.
   */
  protected static final IChunk<?>[] EMPTY_CHUNKS = new IChunk[0];

  /**
   * Defines the type of data stored in this column.
   */
  protected int dataType;

  protected transient IAllocationSettings allocationSettings;

  /**
   * Instance used to allocate chunks.
   */
  protected transient IChunkFactory<K> chunkFactory;

  /**
   * Initializes a new column.
   */
  public ChunkedColumn() {
    super();
  }

  /**
   * Initializes a new column.
   *
   * @param chunkSize The length of a chunk
   */
  public ChunkedColumn(
      final int dataType,
      final int chunkSize,
      final boolean isTransient,
      final IAllocationSettings allocationSettings
  ) {
    super(chunkSize, isTransient);
    this.dataType = dataType;
    // Settings passed in take precedence; null falls back to the defaults derived from the type
    // code.
    this.allocationSettings = allocationSettings == null ?
        toSettings(dataType)
        : allocationSettings;
  }

  private static IAllocationSettings toSettings(int dataType) {
    // Only array types get default settings; scalar and object types keep null settings.
    if (!Types.isArray(dataType)) {
      return null;
    }
    // Example: for an array type, its content type selects the default vector allocation settings.
    return Vectors.getDefaultAllocationSettings(Types.getContentType(dataType));
  }

  public ChunkedColumn(final int chunkSize, final boolean isTransient, IAllocationSettings allocationSettings) {
    // Columns built without a type code store generic objects.
    this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
  }

  protected IChunkFactory<K> getOrCreateChunkFactory() {
    // Null on the first allocation and again after deserialization, so the factory always uses the
    // current isTransient and allocationSettings.
    if (this.chunkFactory == null) {
      this.chunkFactory = new ChunkFactory<>(
          this.isTransient,
          this.allocationSettings,
          ((allocator, settings, size) -> (IChunk<K>) allocator.allocateChunk(this.dataType, size, settings))
      );
    }
    return this.chunkFactory;
  }

  @Override
  protected IChunk<K> allocateChunk() {
    // Each new chunk holds exactly 1 << chunkOrder rows, keeping chunkId and chunkPosition valid
    // for every row.
    return getOrCreateChunkFactory().createChunk(getChunkSize());
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IChunk<K>[] createChunkArray(final int numChunks) {
    return new IChunk[numChunks];
  }

  @SuppressWarnings("unchecked")
  @Override
  protected IChunk<K>[] getEmptyChunkArray() {
    return (IChunk<K>[]) ChunkedColumn.EMPTY_CHUNKS;
  }

  @Override
  public Object getDecoratedValue(int row) {
    // Assumes the chunk implements IDecoratedArray; otherwise the cast throws ClassCastException.
    return ((IDecoratedArray<Object>) getReadableChunk(chunkId(row))).getDecoratedValue(chunkPosition(row));
  }

  @Override
  public void setDecoratedValue(int row, Object value) {
    IDecoratedArray<Object> chunk = (IDecoratedArray<Object>) getWritableChunk(chunkId(row));
    chunk.setDecoratedValue(chunkPosition(row), value);
  }

  @Override
  public boolean isTransient() {
    return this.isTransient;
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return this.allocationSettings;
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // dataType follows the base fields in the stream, and readExternal reads them back in the same
    // order.
    out.writeInt(this.dataType);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    this.dataType = in.readInt();
    // Only defaults are recovered here, so settings given explicitly at construction are not
    // restored.
    this.allocationSettings = toSettings(this.dataType);
  }

  @Override
  public IArrayCursor createArrayCursor() {
    // Primitive content types get their matching typed cursor; every other content type falls
    // through to the object cursor.
    switch (ContentType.fromType(this.dataType)) {
      case INTEGER:
        return new IntegerArrayCursor(this);
      case LONG:
        return new LongArrayCursor(this);
      case FLOAT:
        return new FloatArrayCursor(this);
      case DOUBLE:
        return new DoubleArrayCursor(this);
      case BOOLEAN:
        return new BooleanArrayCursor(this);
    }
    return new ObjectArrayCursor(this);
  }

}
