package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkSetStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import gnu.trove.list.TIntList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Abstract definition of a store handling columns without additional metadata. This class stores
 * base {@link ChunkSet}.
 */
public abstract class AColumnChunkSet implements IInternalMemoryMonitored {

  /**
   * Compression messages go to both this logger and the class logger below; LoggerSwitcher decides
   * which one is enabled at the given level.
   */
  private static final Logger COMPRESSION_LOGGER = TechLoggerConstants.CHUNKS_COMPRESSION_LOGGER;
  private static final Logger OLD_LOGGER = Logger.getLogger(AColumnChunkSet.class.getName());

  /**
   * Per-pass summary of a compress call, logged at the coarser level.
   */
  protected static final Level COMPRESSION_SUMMARY_LOG_LEVEL =
      Level.FINE;
  /**
   * One message per replaced or destroyed chunk set, logged at the finer level because it prints
   * both chunk sets.
   */
  protected static final Level COMPRESSION_DETAILED_LOG_LEVEL =
      Level.FINER;

  /** Lock guarding changes to the array of chunk sets. */
  protected final Object chunksChange = new Object();

  /**
   * Rows per chunk are always a power of two, so a row index splits into chunk id (row >>>
   * chunkOrder) and offset (row & chunkMask).
   */
  @Getter protected int chunkOrder;
  @Getter protected int chunkMask;
  protected ChunkSet[] chunks;

  protected AColumnChunkSet() {}

  protected AColumnChunkSet(int chunkSize) {
    // chunkSize is turned into its power-of-two order here; every size afterwards is derived from
    // this order.
    this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
    // With chunkSize 1024, order is 10 and the mask is 1023.
    this.chunkMask = ((1 << this.chunkOrder) - 1);
    this.chunks = new ChunkSet[0];
  }

  /** Constructor used by subclasses. */
  protected AColumnChunkSet(int chunkOrder, int chunkMask, ChunkSet[] chunks) {
    this.chunkOrder = chunkOrder;
    this.chunkMask = chunkMask;
    this.chunks = chunks;
  }

  /** Instantiates a new ChunkSet. */
  protected abstract ChunkSet allocateChunkSet();

  /**
   * Returns the number of rows in each chunk.
   *
   * @return the number of rows in each chunk.
   */
  public int getChunkSize() {
    return 1 << this.chunkOrder;
  }

  /**
   * Returns the capacity of the chunk store, the total number of rows it can contain.
   *
   * @return the capacity
   */
  public int capacity() {
    // Read once into a local so the length and the shift use the same array even if another thread
    // swaps the array.
    ChunkSet[] currentChunks = this.chunks;
    int numChunks = currentChunks == null ? 0 : currentChunks.length;
    // For example, 3 chunks of order 10 give a capacity of 3072 rows.
    return numChunks << this.chunkOrder;
  }

  /**
   * Changes the number of chunks.
   *
   * @param numChunks targeted number of chunks
   */
  protected void setChunkCount(int numChunks) {
    // The fast path compares without the lock; the array itself is only replaced under
    // chunksChange.
    ChunkSet[] oldChunks = this.chunks;
    int numOldChunks = oldChunks == null ? 0 : oldChunks.length;
    if (numChunks == numOldChunks) {
      return;
    }

    synchronized (chunksChange) {
      unsafeSetChunkCount(numChunks);
    }
  }

  /**
   * Caller must hold chunksChange. Shrinking hands each dropped live chunk set's destroy callback to
   * the collector rather than freeing it at once, because readers may still hold the old array.
   */
  protected void unsafeSetChunkCount(int numChunks) {
    this.chunks =
        changeArraySize(this.chunks, this::allocateChunkSet, c -> {
          if (!c.isDead()) {
            ActiveCollector.INSTANCE.register(c.destroy());
          }
        }, numChunks);
  }

  /**
   * Grows or shrinks an array to fit the new size.
   *
   * @param currentObjects current collection of objects
   * @param createComponent function to create new components if the size increases
   * @param destroyComponent function to apply to existing components if their number reduced
   * @param newSize new size of the collection
   * @param <T> the type of objects to grow or shrink
   * @return the new collection
   */
  protected static <T> T[] changeArraySize(
      T[] currentObjects, Supplier<T> createComponent, Consumer<T> destroyComponent, int newSize) {
    int numOldChunks = currentObjects.length;
    // Arrays.copyOf truncates on shrink and pads with nulls on grow; the nulls are filled just
    // below.
    T[] newObjects = Arrays.copyOf(currentObjects, newSize);
    if (newSize < numOldChunks) {
      // Shrink, cleanup released components
      for (int c = newSize; c < numOldChunks; ++c) {
        // Dropped components are read from the old array because the new copy no longer holds
        // them.
        destroyComponent.accept(currentObjects[c]);
      }
    } else {
      // Grow, allocate new components
      for (int c = numOldChunks; c < newSize; ++c) {
        newObjects[c] = createComponent.get();
      }
    }
    return newObjects;
  }

  /**
   * Ensures that the capacity is large enough to contain the required number of records.
   *
   * @param capacity required record capacity
   * @return the current store capacity
   */
  public int ensureCapacity(final int capacity) {
    // A negative capacity means the required row count overflowed int upstream.
    if (capacity < 0) {
      throw new IxdaRoRuntimeException("Required capacity is " + capacity + ". Please increase the number of partitions.");
    }
    if (capacity() < capacity) {
      // Shift (capacity - 1) so that a capacity that is an exact multiple of the chunk size
      // does not allocate one extra chunk.
      int targetChunkCount = 1 + ((capacity - 1) >>> chunkOrder);
      setChunkCount(targetChunkCount);
    }
    return capacity();
  }

  /**
   * Reduces the capacity of the chunk store to fit the required capacity, in number of records.
   *
   * @param capacity required record capacity
   * @return the current store capacity
   */
  public int reduceCapacity(final int capacity) {
    if (capacity() > capacity) {
      // Capacity is rounded up to whole chunks, so reducing to 1500 rows with order 10 keeps 2
      // chunks, that is 2048 rows.
      int targetChunkCount = getNumChunks(capacity);
      setChunkCount(targetChunkCount);
    }
    return capacity();
  }

  /**
   * From a number of records, find the minimal number of chunks required to contain these records.
   *
   * @param nbrRecords the desired number of records
   * @return the number of chunks to contain the nbrRecords
   */
  public int getNumChunks(int nbrRecords) {
    // Zero records need zero chunks; otherwise this is a ceiling division by the chunk size, for
    // example 1025 records with order 10 gives 2 chunks.
    return 0 == nbrRecords ? 0 : ((nbrRecords - 1) >>> chunkOrder) + 1;
  }

  /**
   * Returns the number of chunks.
   *
   * @return the number of position in chunks
   */
  public int getNumChunks() {
    return null != chunks ? chunks.length : 0;
  }

  /** Direct access to the internal {@link ChunkSet ChunkSets}. */
  public ChunkSet[] unsafeGetChunks() {
    // This returns the live array, not a copy; its entries can be swapped by setChunk under
    // chunksChange.
    return this.chunks;
  }

  /**
   * Sets the {@code newChunkSet} to the position {@code chunkId} and logs the result.
   *
   * @param chunkId index of the chunkSet
   * @param newChunkSet replacing set of chunks
   * @param computeBytesSaved whether or not to compute the number of bytes saved by this update
   *     (computing this could be expensive...)
   * @return the number of bytes saved (0 if {@code computeBytesSaved} is {@code false})
   */
  protected long logAndSetChunk(int chunkId, ChunkSet newChunkSet, boolean computeBytesSaved) {
    long bytesSaved = 0;
    if (computeBytesSaved) {
      // Sizes are measured before setChunk, since afterwards the old chunk set may already be
      // scheduled for destruction.
      ChunkSet oldChunkSet = chunks[chunkId];
      bytesSaved = getBytesSaved(oldChunkSet, newChunkSet);
      logChunkReplacement(chunkId, oldChunkSet, newChunkSet, bytesSaved);
    }

    setChunk(chunkId, newChunkSet);
    return bytesSaved;
  }

  /**
   * Sets the {@code newChunk} to the position {@code chunkId}.
   *
   * @param chunkId index of the chunkSet
   * @param newChunk replacing set of chunks
   */
  protected void setChunk(int chunkId, ChunkSet newChunk) {
    synchronized (chunksChange) {
      ChunkSet oldChunk = this.chunks[chunkId];
      // Storing the same instance again would schedule a callback that frees memory still in use,
      // so that case is skipped.
      if (newChunk != oldChunk) {
        this.chunks[chunkId] = newChunk;
        // The subclass cleanup for a dead chunk set is registered before the old chunk set's own
        // replacement callback.
        if (newChunk.isDead()) {
          ActiveCollector.INSTANCE.register(this.onDestroyCallback(chunkId));
        }
        // When the new chunk set is dead, replaceBy returns the old one's full destroy callback.
        // The collector runs it later, so concurrent readers of the old chunk set are not cut off.
        ActiveCollector.INSTANCE.register(oldChunk.replaceBy(newChunk));
      }
    }
  }

  /**
   * Destructor to override by subclasses.
   *
   * @param chunkId the chunkId that is being destroyed
   */
  protected abstract Runnable onDestroyCallback(int chunkId);

  /**
   * Shrinks the store to a single chunk and resets the content of the remaining chunks.
   */
  public void clear() {
    // Shrinking to one chunk first means only the surviving chunk set, if it is live, is reset; a
    // tombstone in that slot is left as it is.
    reduceCapacity(1);

    ChunkSet[] chunkSets = this.chunks;
    for (ChunkSet cs : chunkSets) {
      if (!cs.isDead()) {
        for (IChunk<?> chunk : cs.getChunks()) {
          chunk.reset();
        }
      }
    }
  }

  /**
   * Computes the number of bytes saved by replacing a chunk with another.
   *
   * @param chunkBefore the ChunkSet before the replacement
   * @param chunkAfter the ChunkSet after the replacement
   * @return the number of bytes saved
   */
  protected static long getBytesSaved(IMemoryMonitored chunkBefore, IMemoryMonitored chunkAfter) {
    // The same instance means nothing was saved, and no statistics have to be computed.
    if (chunkBefore == chunkAfter) {
      return 0;
    }
    IMemoryStatistic before = chunkBefore.getMemoryStatistic();
    IMemoryStatistic after = chunkAfter.getMemoryStatistic();
    // Positive when the replacement is smaller; this can be negative if the replacement retains
    // more memory.
    return (before.getRetainedOffHeap() + before.getRetainedOnHeap())
        - (after.getRetainedOffHeap() + after.getRetainedOnHeap());
  }

  /**
   * Logs the given old and new column.
   *
   * @param chunkId the index of this Chunk
   * @param chunkBefore the ChunkSet before the replacement
   * @param chunkAfter the ChunkSet after the replacement
   * @param bytesSaved the number of bytes saved by this replacement
   */
  protected void logChunkReplacement(
      final int chunkId,
      final ChunkSet chunkBefore,
      final ChunkSet chunkAfter,
      final long bytesSaved) {
    if (LoggerSwitcher.isLoggable(OLD_LOGGER, COMPRESSION_LOGGER, COMPRESSION_DETAILED_LOG_LEVEL)) {
      // If there is no actual change, we do not log it
      if (chunkAfter != chunkBefore) {
        LoggerSwitcher.log(
            OLD_LOGGER,
            COMPRESSION_LOGGER,
            COMPRESSION_DETAILED_LOG_LEVEL,
            () ->
                String.format(
                    "%s chunks[%d], saving %s for component %s. Old Chunk=%s, New Chunk=%s",
                    chunkAfter.isDead() ? "Destroyed" : "Replaced",
                    chunkId,
                    MessageUtil.printDataSize(bytesSaved),
                    this,
                    chunkBefore,
                    chunkAfter));
      }
    }
  }

  /**
   * Optimize the content: from dense or chunked ChunkSet, pass it to sparse arrays if needed.
   *
   * @param workSize the total number of elements in the store
   * @param destroyChunkOnly if set to <code>true</code>, only the chunks whose rows are all free are
   *     destroyed and nothing is compressed
   */
  public void compress(final int workSize, final boolean destroyChunkOnly) {
    int chunkSize = 1 << chunkOrder;
    // Integer division counts only full chunks; the trailing partial chunk is not compressed or
    // destroyed here.
    int numChunks = workSize / chunkSize;

    long totalBytesSaved = 0L;

    for (int chunkId = 0; chunkId < numChunks; ++chunkId) {
      ChunkSet chunkSet = chunks[chunkId];
      if (!chunkSet.isDead()) {
        // The assertion checks that the chunk set's own count of used rows agrees with the
        // subclass's free-row predicate.
        assert isChunkValid(chunkId, chunkSet) : invalidChunkMessage(chunkId, chunkSet);

        final int currentChunkSize = chunkSet.getPhysicalChunkSize();
        final int numFreedRowsChunk = chunkSet.getFreeRows();

        // Every physical row is free, so the whole chunk set is replaced by the tombstone rather
        // than compressed.
        if (numFreedRowsChunk == currentChunkSize) {
          // The chunk is full of removed rows, we can destroy it
          totalBytesSaved += destroyChunk(chunkId,
              LoggerSwitcher.isLoggable(OLD_LOGGER, COMPRESSION_LOGGER, COMPRESSION_SUMMARY_LOG_LEVEL));
        } else if (!destroyChunkOnly) {
          totalBytesSaved += compressChunk(chunkId,
              LoggerSwitcher.isLoggable(OLD_LOGGER, COMPRESSION_LOGGER, COMPRESSION_SUMMARY_LOG_LEVEL));
          // Vectors are collected after compressChunk has swapped the array entry, so they are
          // collected on the new chunk set.
          collectVectors(chunkId, chunkSize);
        }
      }
    }

    if (!destroyChunkOnly) {
      // Final chunk is possibly not full-length, take it with particular care.
      collectVectors(numChunks, workSize % chunkSize);
    }

    // The summary is only built when something was actually freed, and it is built lazily inside
    // the supplier.
    if (LoggerSwitcher.isLoggable(OLD_LOGGER, COMPRESSION_LOGGER, COMPRESSION_SUMMARY_LOG_LEVEL)
        && totalBytesSaved > 0) {
      final long finalBytesSaved = totalBytesSaved;
      LoggerSwitcher.log(
          OLD_LOGGER,
          COMPRESSION_LOGGER,
          COMPRESSION_SUMMARY_LOG_LEVEL,
          () ->
              "Cleaned up: "
                  + createChunkStateSummary(chunks, chunks.length)
                  + ", freeing "
                  + MessageUtil.printDataSize(finalBytesSaved));
    }
  }

  /**
   * Checks whether the chunkId-th chunkSet has an appropriate size.
   *
   * @param chunkId index of the chunkSet
   * @param chunkSet ChunkSet to check
   * @return <code>true</code> if the ChunkSet is valid
   */
  protected boolean isChunkValid(int chunkId, ChunkSet chunkSet) {
    final int actualNumberOfFreeRows = actualNumberOfFreeRows(chunkId);
    // Compares used rows, not free rows, because the physical size of a compressed chunk set may
    // differ from the nominal chunk size.
    return chunkSet.getPhysicalChunkSize() - chunkSet.getFreeRows()
        == this.getChunkSize() - actualNumberOfFreeRows;
  }

  protected boolean isChunkDiscarded(int chunkId) {
    return chunks[chunkId].isDead();
  }

  protected String invalidChunkMessage(int chunkId, ChunkSet chunkSet) {
    final int actualNumberOfFreeRows = actualNumberOfFreeRows(chunkId);
    return "The number of used rows in the chunk "
        + chunkId
        + " was expected to be "
        + (chunkSet.getPhysicalChunkSize() - chunkSet.getFreeRows())
        + " but was "
        + (this.getChunkSize() - actualNumberOfFreeRows)
        + " in ChunkSet "
        + chunkSet
        + " of columns "
        + this
        + " with freeRowPredicate "
        + freeRowPredicate(chunkId);
  }

  /**
   * Collect all off heap vectors associated to a chunk. This is typically done after the chunk has
   * been garbage collected/compressed.
   *
   * @param chunkId index of the chunk set to check
   * @param workSize number of elements of the chunk set
   */
  protected void collectVectors(int chunkId, int workSize) {
    ChunkSet[] currentChunks = this.chunks;
    // The partial-chunk call from compress can point one past the last chunk.
    if (chunkId >= currentChunks.length) {
      return;
    }
    if (!getOffHeapVectorFields().isEmpty() && workSize != 0) {
      // The fence is held for the whole collection and released in finally, even if the chunk set
      // throws.
      Object fence = ActiveCollector.acquireFastFence();
      try {
        ChunkSet chunkSet = currentChunks[chunkId];
        chunkSet.collectVectors(workSize, freeRowPredicate(chunkId), getOffHeapVectorFields());
      } finally {
        ActiveCollector.releaseFastFence(fence);
      }
    }
  }

  protected abstract TIntList getOffHeapVectorFields();

  /**
   * Garbage-collects and compresses the {@code chunkId}-th ChunkSet and replaces it.
   *
   * @param chunkId the index of this Chunk
   * @param computeBytesSaved whether or not to compute the number of bytes saved
   * @return the number of bytes saved (0 if {@code computeBytesSaved} is {@code false})
   */
  protected long compressChunk(int chunkId, boolean computeBytesSaved) {
    IntPredicate freeRowPredicate = freeRowPredicate(chunkId);
    // Free rows are dropped and the chunk set may come back in a new form, for example sparse;
    // logAndSetChunk then installs it.
    ChunkSet newChunk =
        this.chunks[chunkId].collectGarbageAndCompress(this.getChunkSize(), freeRowPredicate);

    return logAndSetChunk(chunkId, newChunk, computeBytesSaved);
  }

  /**
   * Counts the number of unused rows in a ChunkSet.
   *
   * @param chunkId index of the chunkSet
   * @return the number of deleted rows
   */
  protected int actualNumberOfFreeRows(int chunkId) {
    final IntPredicate freeRowPredicate = freeRowPredicate(chunkId);
    int freeRows = 0;
    // Tests every nominal row of the chunk, so the cost grows with the chunk size.
    for (int i = 0; i < this.getChunkSize(); i++) {
      if (freeRowPredicate.test(i)) {
        freeRows++;
      }
    }
    return freeRows;
  }

  /**
   * Replaces the {@code chunkId}-th position with the tombstone ChunkSet and logs the result.
   *
   * @param chunkId the index of the ChunkSet
   * @param computeBytesSaved whether or not to compute the number of bytes saved
   * @return the number of bytes that have been freed (0 if {@code computeBytesSaved} is
   *     {@code false})
   */
  public long destroyChunk(int chunkId, boolean computeBytesSaved) {
    // One shared tombstone instance stands in for every destroyed slot; setChunk then registers
    // the subclass cleanup and the old destroy callback.
    return logAndSetChunk(chunkId, TombStoneChunkSet.INSTANCE, computeBytesSaved);
  }

  /** Factory method to create empty Chunk factories of the right type. */
  protected abstract IChunkFactory<?>[] createChunkFactories();

  /**
   * Returns the predicate used to know if a row is a free one in a particular chunk. This is used
   * to define the sentinel values used in sparse vectors.
   *
   * @param chunkId index of a chunk
   * @return a predicate of free rows
   */
  protected abstract IntPredicate freeRowPredicate(int chunkId);

  /**
   * Creates a string to summarize the states of the chunks in an array: the number of chunks,
   * of sparse chunks and of destroyed chunks.
   *
   * @param chunks array of chunk sets
   * @param length length of the input array ({@code chunks.length} could be greater than
   *     allocation)
   * @return a string to summarize the states of each chunk in an array
   */
  protected static String createChunkStateSummary(final ChunkSet[] chunks, int length) {
    int countDead = 0;
    int countSC = 0;
    for (int i = 0; i < length; i++) {
      final ChunkSet cs = chunks[i];
      // Dead entries are counted before isSparseChunkSet is called, because a tombstone throws
      // from that method.
      if (cs.isDead()) {
        countDead++;
      } else {
        if (cs.isSparseChunkSet()) {
          countSC++;
        }
      }
    }
    return "[Num chunks: "
        + (length)
        + ", sparse chunks: "
        + countSC
        + ", detroyed chunks: "
        + countDead
        + "]";
  }

  /**
   * Returns the number of free rows in each chunk.
   *
   * @return an array with one entry per chunk containing its number of free rows
   */
  public int[] getNumFreedRows() {
    ChunkSet[] chunkSets = this.chunks;
    int[] freeRows = new int[chunkSets.length];
    for (int chunkId = 0; chunkId < chunkSets.length; chunkId++) {
      ChunkSet chunk = chunkSets[chunkId];
      // Dead chunks keep the array default of 0 because the tombstone throws from getFreeRows.
      if (!chunk.isDead()) {
        freeRows[chunkId] = chunk.getFreeRows();
      }
    }
    return freeRows;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
    return computeMemoryStatistics(this::enrichChunkStatistic, i -> true, blockIdsCollector);
  }

  /**
   * Enrich the memory statistics with some additional information relative to a specific subclass.
   *
   * @param enrichAction the action to take
   * @param chunkFilter the chunk filter to choose the subset of chunks
   * @param blockIdsCollector the collector of memory block ids
   * @return the enriched memory statistic
   */
  protected AMemoryStatistic computeMemoryStatistics(
      final ObjIntConsumer<IMemoryStatistic> enrichAction, final IntPredicate chunkFilter, IMemoryCollector blockIdsCollector) {
    final DefaultMemoryStatistic.Builder b = new DefaultMemoryStatistic.Builder();
    final ChunkSet[] chunkSets = this.chunks;

    for (int i = 0; i < chunkSets.length; i++) {
      // Null entries are skipped; they can appear while the array is being grown.
      if (chunkSets[i] != null && chunkFilter.test(i)) {
        final AMemoryStatistic chunkSetStat = chunkSets[i].getMemoryStatistic(blockIdsCollector);
        enrichAction.accept(chunkSetStat, i);
        b.withChild(chunkSetStat);
      }
    }

    return b.withCreatorClasses(this.getClass()).build();
  }

  /**
   * Enrich a memory statistic specific to this class.
   *
   * @param chunkSetMemoryStatistic the memory statistic to enrich
   * @param index the index of the element to enrich
   */
  protected void enrichChunkStatistic(final IMemoryStatistic chunkSetMemoryStatistic, final int index) {
    final Collection<? extends IMemoryStatistic> chunkStatistics = chunkSetMemoryStatistic.getChildren();
    for (IMemoryStatistic chunkStatistic : chunkStatistics) {
      final Map<String, IStatisticAttribute> attributes = chunkStatistic.getAttributes();
      // A child without an index attribute is left unchanged.
      final IStatisticAttribute chunkIndex = attributes.get("indexWithinParent");
      if (chunkIndex != null) {
        attributes.put("field", new StringStatisticAttribute(getColumnName(chunkIndex.asInt())));
      }
    }
  }

  /**
   * Returns the column name for a given index.
   *
   * @param columnIndex the column index
   * @return the column name
   */
  protected abstract String getColumnName(int columnIndex);

  /**
   * Placeholder {@link ChunkSet} for destroyed chunks: {@link #isDead()} returns <code>true</code>
   * and every data operation throws a {@link DiscardedDataException}.
   */
  protected static class TombStoneChunkSet extends ChunkSet {

    /** An instance of {@link TombStoneChunkSet} */
    protected static final TombStoneChunkSet INSTANCE = new TombStoneChunkSet();

    /**
     * Data methods below throw DiscardedDataException, so any use of a destroyed chunk shows up at
     * once instead of reading freed memory.
     */
    public TombStoneChunkSet() {
      super();
    }

    @Override
    public boolean isDead() {
      return true;
    }

    @Override
    public SparseChunkSet toSparseChunkSet(
        IRowMapping mapping, int[] arrayMapping, int newChunkSize, int numFreeRows) {
      throw new DiscardedDataException();
    }

    @Override
    public IChunk<?>[] getChunks() {
      throw new DiscardedDataException();
    }

    @Override
    public IChunk<?> getColumn(int columnIndex) {
      throw new DiscardedDataException();
    }

    @Override
    public Runnable destroy() {
      // Throws rather than freeing; IChunkSet.replaceBy never calls it on the replacement, and
      // callers check isDead before replacing a tombstone.
      throw new DiscardedDataException();
    }

    @Override
    public int[] readDictionarizedFields(int row, int[] selectedFields) {
      throw new DiscardedDataException();
    }

    @Override
    public void transfer(
        int[] fromColumns, IWritableTable destination, int[] toColumns, int[] rowsMapping, int numRows) {
      throw new DiscardedDataException();
    }

    @Override
    public void freeRow(int index) {
      throw new DiscardedDataException();
    }

    @Override
    public int getFreeRows() {
      throw new DiscardedDataException();
    }

    @Override
    public int getPhysicalChunkSize() {
      throw new DiscardedDataException();
    }

    @Override
    public ITableCursor createCursor() {
      throw new DiscardedDataException();
    }

    @Override
    public boolean isNull(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public Object read(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public boolean readBoolean(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public int readInt(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public long readLong(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public double readDouble(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public float readFloat(int row, int column) {
      throw new DiscardedDataException();
    }

    @Override
    public void write(int row, int column, Object value) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeBoolean(int row, int column, boolean value) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeInt(int row, int column, int value) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeLong(int row, int column, long value) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeDouble(int row, int column, double data) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeFloat(int row, int column, float data) {
      throw new DiscardedDataException();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      throw new DiscardedDataException();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      throw new DiscardedDataException();
    }

    @Override
    public boolean isSparseChunkSet() {
      // Throws like every data method, so createChunkStateSummary must check isDead first.
      throw new DiscardedDataException();
    }

    @Override
    public String toString() {
      return "TombStoneChunkSet";
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
      // Reports a fixed on-heap footprint with no off-heap memory and zero rows, so tombstones do
      // not count toward data size.
      return new ChunkSetStatistic.Builder()
          .withMemoryFootPrint(0L, 40L)
          .withCreatorClasses(this.getClass())
          .withAttribute("chunkSetId", getChunkSetId())
          .withAttribute("length", 0)
          .withAttribute("freedRows", 0)
          .withAttribute("class", this.getClass().getName())
          .build();
    }
  }
}
