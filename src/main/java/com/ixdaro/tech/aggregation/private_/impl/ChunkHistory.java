/*
 * Stores one IHistory per row. A history is the per-row state produced by an
 * IHistoryGenericAggregationFunction. Each write asks that function for a fresh history, feeds it
 * the value once, and stores it in the dense histories array. Reads hand back the history's
 * content, or null for an empty row. Compression copies the referenced histories into a new dense
 * ChunkHistory and wraps it in a read-only SparseChunkHistory, which translates positions through
 * a row mapping. Transfer methods take a flat array of (from, to) row pairs. Row-search queries
 * are not supported, and memory statistics are collected from each history that reports its own.
 */
package com.ixdaro.tech.aggregation.private_.impl;

import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryGenericAggregationFunction;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.IDecoratedChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;

/**
 * Chunk storing one {@link IHistory} per row.
 *
 * @param <K> Type of the values stored in the chunk.
 */
public class ChunkHistory<K> extends AChunk<K>
    implements IArrayNullable,
        IDecoratedChunk<IHistory, K>,
        ICanCollectVectors<K>,
        Serializable {

  /**
   * Fixed serialization identifier so that serialized forms of this class stay compatible with one
   * another.
   */
  private static final long serialVersionUID = 4369823048304684430L;

  /**
   * Used by write to build a new history for each written row; also handed to the dense chunk
   * created during sparse compression.
   */
  protected final IHistoryGenericAggregationFunction aggFun;

  /** FieldTypes of the input of aggregate function. */
  protected final int[] inputDataTypes;

  /** Stores the history objects. */
  protected final IHistory[] histories;

  /**
   * Sparse implementation of {@link ChunkHistory}
   *
   * @param <K> Type of the underlying object handled by this chunk
   */
  public static class SparseChunkHistory<K>
      extends SparseChunk<K, ChunkHistory<K>> implements IDecoratedChunk<IHistory, K> {

    /**
     * Constructor.
     *
     * @param underlying Underlying chunk
     * @param mapping Sparse mapping
     */
    public SparseChunkHistory(final ChunkHistory<K> underlying, final IRowMapping mapping) {
      // The sparse view holds no histories of its own: every position is resolved through mapping
      // into a row of the dense underlying chunk.
      super(underlying, mapping);
    }

    @Override
    public void setDecoratedValue(final int position, final IHistory value) {
      // The view is read-only, so any attempt to set a history fails immediately.
      throw new UnsupportedOperationException("Sparse chunks are read-only.");
    }

    @Override
    public IHistory getDecoratedValue(final int position) {
      // The sparse position is first translated by mapping, then looked up in the underlying dense
      // array.
      return this.underlying.getDecoratedValue(this.mapping.get(position));
    }

    @Override
    public void transferDecoratedValues(
        final IChunk<?> destination, final int[] rowsMapping, final int numRows) {
      // The cast throws ClassCastException when destination is not a ChunkHistory.
      final ChunkHistory<?> destinationHistory = (ChunkHistory<?>) destination;
      // Passing this view as the source makes each "from" row go through the sparse mapping before
      // the underlying history is fetched.
      ChunkHistory.transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
    }
  }

  /**
   * Constructor.
   *
   * @param aggregationFunction Aggregation function creating the histories.
   * @param inputDataTypes Types of the input of the aggregation function.
   * @param chunkSize Chunk's size.
   */
  public ChunkHistory(
      final IHistoryGenericAggregationFunction aggregationFunction,
      final int[] inputDataTypes,
      final int chunkSize) {
    // The array is not copied, so the caller's inputDataTypes is shared with this chunk and with
    // any chunk built from it during compression.
    this.aggFun = aggregationFunction;
    this.inputDataTypes = inputDataTypes;
    // Every slot starts null, so every row reads as empty until it is written; the array length
    // fixes the capacity.
    this.histories = new IHistory[chunkSize];
  }

  @Override
  public int getBindingType() {
    return 128;
  }

  @Override
  public boolean canCollectVectors() {
    // True only when every input type is an array type; for an empty inputDataTypes allMatch
    // returns true.
    return Arrays.stream(this.inputDataTypes).allMatch(Types::isArray);
  }

  @Override
  public boolean isNull(int position) {
    // A row counts as null either when no history is stored or when the stored history reports
    // itself null.
    final IHistory history = getDecoratedValue(position);
    return history == null || history.isNull();
  }

  @Override
  public boolean isPrimitive() {
    return false;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    // Equals the chunkSize given at construction, since the array is never resized.
    return histories.length;
  }

  @Override
  public IHistory getDecoratedValue(int position) {
    return this.histories[position];
  }

  @Override
  public void setDecoratedValue(int position, IHistory history) {
    this.histories[position] = history;
  }

  @Override
  public K read(int position) {
    final IHistory history = getDecoratedValue(position);
    // The history's content is returned through an unchecked cast to K, so a wrong K only fails
    // later at the caller's use site.
    return (K) (history == null ? null : history.getContent());
  }

  @Override
  public void copyInto(int position, ICellWriter cell) {
    final IHistory history = getDecoratedValue(position);
    // An empty row is written to the cell as null rather than skipped, so the cell never keeps a
    // stale value.
    if (history != null) {
      history.copyInto(cell);
    } else {
      cell.writeNull();
    }
  }

  @Override
  public boolean readBoolean(int position) {
    // Primitive reads cannot express an empty row, so they throw NullPointerException with the
    // position as its message; callers should check isNull first.
    final IHistory history = getDecoratedValue(position);
    if (history != null) {
      return history.readBoolean();
    } else {
      throw new NullPointerException(String.valueOf(position));
    }
  }

  @Override
  public int readInt(final int position) {
    final IHistory history = getDecoratedValue(position);
    if (history != null) {
      return history.readInt();
    } else {
      throw new NullPointerException(String.valueOf(position));
    }
  }

  @Override
  public long readLong(final int position) {
    final IHistory history = getDecoratedValue(position);
    if (history != null) {
      return history.readLong();
    } else {
      throw new NullPointerException(String.valueOf(position));
    }
  }

  @Override
  public double readDouble(final int position) {
    final IHistory history = getDecoratedValue(position);
    if (history != null) {
      return history.readDouble();
    } else {
      throw new NullPointerException(String.valueOf(position));
    }
  }

  @Override
  public float readFloat(final int position) {
    final IHistory history = getDecoratedValue(position);
    if (history != null) {
      return history.readFloat();
    } else {
      throw new NullPointerException(String.valueOf(position));
    }
  }

  @Override
  public void freeRow(int row) {
    // The history is cleared before its reference is dropped; setting the slot to null afterwards
    // makes isNull and read report the row as empty.
    final IHistory history = getDecoratedValue(row);
    if (history != null) {
      history.clear();
    }
    setDecoratedValue(row, null);
  }

  @Override
  public void write(final int position, final Object value) {
    // A write never merges into an existing history: the old one is replaced by a new history
    // holding only this single contribution.
    final IHistory history = aggFun.createHistory(this.inputDataTypes);
    history.contribute(false, value);
    setDecoratedValue(position, history);
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    // The cell's value is read as an Object and goes through the same path as write.
    write(position, cell.read());
  }

  @Override
  public void writeBoolean(final int position, final boolean value) {
    // Primitive writes box their value and reuse write, so each one also creates a new history.
    write(position, value);
  }

  @Override
  public void writeInt(final int position, final int value) {
    write(position, value);
  }

  @Override
  public void writeLong(final int position, final long value) {
    write(position, value);
  }

  @Override
  public void writeDouble(final int position, final double value) {
    write(position, value);
  }

  @Override
  public void writeFloat(final int position, final float value) {
    write(position, value);
  }

  @Override
  public void transfer(
      final IWritableTable destination,
      final int destinationColumn,
      final int[] rowsMapping,
      final int numRows) {
    // rowsMapping holds pairs, so it needs at least 2 * numRows entries; for numRows 2 and {3, 0,
    // 5, 1}, row 3 goes to row 0 and row 5 to row 1.
    int j = 0;
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      // The destination receives read(from), the history's content, not the history object itself.
      destination.write(to, destinationColumn, read(from));
    }
  }

  @Override
  public void reset() {
    // Every reference is dropped, but unlike freeRow the histories are not cleared.
    Arrays.fill(this.histories, null);
  }

  @Override
  public Runnable destroy() {
    // The returned Runnable holds only a weak reference, so it does not keep this chunk's
    // histories reachable.
    return destroyer(this);
  }

  @Override
  public IChunk<K> compress(
      IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<K> defaultChunkCreator) {
    // An identity mapping moves no rows, so the chunk is returned unchanged instead of being
    // copied.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }

    return sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  @Override
  public IChunk<K> sparseChunkCompression(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<K> underlyingChunkCreator) {

    // The new dense chunk keeps the same aggregation function and input types, with capacity
    // newChunkSize.
    final ChunkHistory<K> underlying = new ChunkHistory<>(this.aggFun, this.inputDataTypes, newChunkSize);

    // arrayMapping holds (from, to) pairs, so a length of 6 gives 3 rows to copy. The history
    // objects are shared by reference with this chunk, not copied.
    transferDecoratedValues(underlying, arrayMapping, arrayMapping.length / 2);

    // Later reads at sparse positions are translated through mapping into the compacted dense
    // chunk.
    return new SparseChunkHistory<>(underlying, mapping);
  }

  /**
   * Provides a runnable to reset all internal data structures.
   *
   * @param ch Chunk this method will be tied to.
   * @return Destroyer for the chunk.
   */
  static Runnable destroyer(final ChunkHistory<?> ch) {
    // If the array has already been collected when the Runnable runs, it does nothing.
    final WeakReference<?> objs = new WeakReference<>(ch.histories);

    return () -> {
      final Object o;
      if ((o = objs.get()) != null) {
        // Nulls every slot without calling clear on the histories.
        Arrays.fill((Object[]) o, null);
      }
    };
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Builds one chunk-level statistic and attaches one child statistic for each history that can
    // report its memory.
    final AMemoryStatisticBuilder<ChunkStatistic> b =
        new ChunkStatistic.Builder()
            .withName("Chunk")
            .withAttribute("chunkId", getChunkId())
            .withAttribute("length", 0)
            .withCreatorClasses(getClass());

    for (final IHistory history : this.histories) {
      // The internal interface is tested first so that the block-id collector is passed whenever
      // possible. Null slots and histories that implement neither interface add no child.
      if (history instanceof IInternalMemoryMonitored) {
        final IInternalMemoryMonitored monitoredHistory = (IInternalMemoryMonitored) history;
        b.withChild(
            AMemoryStatistic.checkType(monitoredHistory.getMemoryStatistic(blockIdsCollector)));
      } else if (history instanceof IMemoryMonitored) {
        final IMemoryMonitored monitoredHistory = (IMemoryMonitored) history;
        b.withChild(AMemoryStatistic.checkType(monitoredHistory.getMemoryStatistic()));
      }
    }

    return b.build();
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    // The histories live on the heap, so this chunk reports no off-heap memory.
    return 0;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // The estimate covers only this chunk and its array: for 256 rows it is 16 + 8 + 16 + 8 * 256
    // = 2088 bytes, and the histories themselves are not counted.
    long footprint = 16L; // shallow size

    footprint += 8L; // this.histories

    footprint += 16L; // this.histories

    footprint += 8 * this.histories.length; // content of this.histories

    return footprint;
  }

  @Override
  public void transferDecoratedValues(
      final IChunk<?> destination, final int[] rowsMapping, final int numRows) {
    // Throws ClassCastException when the destination is not a ChunkHistory; the static helper
    // below then does the copy.
    final ChunkHistory<?> destinationHistory = (ChunkHistory<?>) destination;
    transferDecoratedValues(this, destinationHistory, rowsMapping, numRows);
  }

  /**
   * Copies values from a decorated chunk to another, relying on {@link
   * #setDecoratedValue(int, IHistory)} and {@link #getDecoratedValue(int)}.
   *
   * @param source Source chunk.
   * @param destination Destination chunk.
   * @param rowsMapping Rows array
   * @param numRows Rows to be copied
   */
  protected static void transferDecoratedValues(
      final IDecoratedArray<? extends IHistory> source,
      final ChunkHistory<?> destination,
      final int[] rowsMapping,
      final int numRows) {
    // Uses the same (from, to) pair layout as transfer, but copies history references rather than
    // their content, so after the copy the source and destination rows point to the same history
    // objects.
    int j = 0;
    for (int i = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      destination.setDecoratedValue(to, source.getDecoratedValue(from));
    }
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // None of the findRowsEqualTo variants are supported; each one throws, and its message names
    // the runtime class.
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // The findRowsInSet variants throw the same way, so set-membership queries cannot be run on
    // this chunk.
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // The transactional equality searches, with or without a deletions bitmap, are not supported
    // either.
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionEqualTo(
      final Object value,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // The transactional set searches also throw UnsupportedOperationException regardless of their
    // arguments.
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong version,
      final IBitmap deletions,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final IBitmap deletions,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    // This last overload, taking a filter iterator and a deletions bitmap, throws like the others.
    throw new UnsupportedOperationException(
        "This method is not implemented for the " + this.getClass().getName());
  }
}
