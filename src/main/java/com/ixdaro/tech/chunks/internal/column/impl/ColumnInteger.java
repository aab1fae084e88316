package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.column.IColumnInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.TombStoneChunk;
import com.ixdaro.tech.chunks.internal.memory.IDiscardableChunkComponent;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of a {@link IColumn} that stores the data in chunks.
 */
public class ColumnInteger extends AChunkedColumn<Integer, IChunkInteger>
    implements
      IColumnInteger,
      IDiscardableChunkComponent {

  protected static final IChunkInteger[] EMPTY_CHUNKS = new IChunkInteger[0];

  /**
   * The value new chunks are filled with. It is serialized with the column.
   */
  protected int defaultValue;

  /**
   * Initializes a new Column for int value.
   */
  public ColumnInteger() {
    super();
  }

  /**
   * Initializes a new Column for int value.
   *
   * @param chunkSize The length of a chunk
   */
  public ColumnInteger(final int chunkSize, final boolean isTransient) {
    // Without an explicit default, new chunks are filled with 0.
    this(chunkSize, 0, isTransient);
  }

  /**
   * Initializes a new Column for int value.
   *
   * @param chunkSize   The length of a chunk
   * @param defaultValue The default value if the data is not available for this chunk
   */
  public ColumnInteger(final int chunkSize, final int defaultValue, final boolean isTransient) {
    super(chunkSize, isTransient);
    this.defaultValue = defaultValue;
  }

  @Override
  protected IChunkInteger allocateChunk() {
    return Chunks.allocator(this.isTransient)
        .allocateChunkInteger(getChunkSize(), this.defaultValue);
  }

  @Override
  protected IChunkInteger[] createChunkArray(final int numChunks) {
    return new IChunkInteger[numChunks];
  }

  @Override
  protected IChunkInteger[] getEmptyChunkArray() {
    return ColumnInteger.EMPTY_CHUNKS;
  }

  /**
   * Transfers a list of values for a list of integer rows.
   * <p>
   * Rows not in [0;size) get the unknown value.
   *
   * @param rows          the list of rows where to read values.
   * @param valuesBuffer  the array in which values are stored.
   * @param numKeys       the number of keys to process.
   * @param size          the size of the vector.
   * @param unknownValue  Value used when keys are outside of the vector.
   */
  public void transferValuesInLimits(
      final int[] rows,
      final int[] valuesBuffer,
      final int numKeys,
      final int size,
      final int unknownValue) {
    ActiveCollector.needsFencing(!this.isTransient);
    // Reads the chunk array reference once for the whole loop.
    final IChunkInteger[] chunks = this.chunks;
    for (int i = 0; i < numKeys; i++) {
      final int row = rows[i];
      // Rows outside [0, size) get unknownValue, including negative rows. size must not exceed the
      // capacity, or reading the chunk fails.
      if (row >= 0 && row < size) {
        valuesBuffer[i] = chunks[chunkId(row)].readInt(chunkPosition(row));
      } else {
        valuesBuffer[i] = unknownValue;
      }
    }
  }

  @Override
  public Runnable discardChunk(final int chunkId) {
    final IChunkInteger chunk = this.chunks[chunkId];
    if (!chunk.isDead()) {
      // The tombstone goes in before the destroy, so later lookups see a dead chunk and
      // isChunkDiscarded returns true. A second discard returns the empty cleaner.
      this.chunks[chunkId] = TombStoneChunk.INTEGER_INSTANCE;
      return chunk.destroy();
    }
    return ActiveCollector.EMPTY_CLEANER;
  }

  /**
   * Always throws: this column does not support compression.
   */
  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    // Won't work for a non append only implementation
    throw new IxdaRoRuntimeException("We do not compress a "
        + getClass().getSimpleName() + ", because it is not append only");
  }

  @Override
  public boolean isChunkDiscarded(final int chunkId) {
    return this.chunks[chunkId].isDead();
  }

  public boolean isTransient() {
    return this.isTransient;
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    // Here defaultValue comes before the base fields; readExternal must read it first too.
    out.writeInt(this.defaultValue);
    super.writeExternal(out);
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    this.defaultValue = in.readInt();
    super.readExternal(in);
  }

  @Override
  protected long getFootprint() {
    long footprint = super.getFootprint();
    // Adds 4 bytes for the int field defaultValue.
    footprint += 4; // defaultValue
    return footprint;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Starts at row 0 with no row limit, so every chunk is flagged as used by the version.
    return getMemoryStatisticWithLimit(0, -1, blockIdsCollector);
  }
}
