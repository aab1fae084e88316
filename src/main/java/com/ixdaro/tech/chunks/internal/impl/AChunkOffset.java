/*
 * Presents an underlying chunk as a read-only chunk whose lookups are expressed in converted
 * values: every find method passes its filter, or each member of its filter set, through
 * offsetObject before forwarding the call with the other arguments unchanged. Null checks,
 * capacity, reset and destroy go straight to the underlying chunk, so resetting or destroying this
 * wrapper acts on the shared underlying data, while any write throws. Subclasses supply the
 * conversion. Memory figures add this object's fixed shallow size to the statistics reported by
 * the underlying chunk.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.set.TIntSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Read-only chunk exposing the values of an underlying chunk, converting the searched values
 * before delegating the lookups to it.
 *
 * @param <K> the type of object stored or exposed by the chunk
 */
public abstract class AChunkOffset<K, ChunkTypeT extends IChunk<?>> extends AChunk<K> {

  /** The chunk without encapsulation, we use it read or write the values. */
  protected final ChunkTypeT underlying;

  /**
   * Build a AChunkOffset.
   *
   * @param underlying the chunk
   */
  protected AChunkOffset(final ChunkTypeT underlying) {
    // The reference is kept as given; it is the only field this class declares, and every
    // delegating method below calls through it.
    this.underlying = underlying;
  }

  /**
   * Converts an object exposed by a chunk to an object store in a chunk.
   *
   * @param object the object to convert
   * @return the corresponding object
   */
  protected abstract Object offsetObject(Object object);

  /**
   * Converts a set of object exposed by a chunk to a set of object store in a chunk.
   *
   * @param filters the objects to convert
   * @return the corresponding objects
   */
  protected Set<Object> offsetObjects(final Set<Object> filters) {
    // Converts each filter one by one into a set presized to the input. If two filters convert to
    // equal objects they collapse into one entry, so a two-element input can yield a one-element
    // set. An empty input gives an empty set.
    final Set<Object> res = new HashSet<>(filters.size());
    for (final Object filter : filters) {
      res.add(offsetObject(filter));
    }
    return res;
  }

  /**
   * Converts a set of object exposed by a chunk to a set of object store in a chunk.
   *
   * @param filters the objects to convert
   * @return the corresponding objects
   */
  protected abstract TIntSet offsetObjects(final TIntSet filters);

  @Override
  public boolean isNull(int offset) {
    // Null status is read at the same offset in the underlying chunk; offsets are never converted,
    // only searched values are.
    return underlying.isNull(offset);
  }

  @Override
  public void write(final int offset, final Object event) {
    // Writes are refused at any offset, which keeps the wrapper read-only; the message carries the
    // concrete subclass name.
    throw new UnsupportedOperationException(
        "Cannot write a value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public int capacity() {
    return underlying.capacity();
  }

  @Override
  public void reset() {
    // Clears the underlying chunk itself, so any other holder of that chunk sees the reset too.
    underlying.reset();
  }

  @Override
  public Runnable destroy() {
    // The cleanup returned by the underlying chunk is passed through ActiveCollector.merge, so
    // destroying the wrapper yields the underlying chunk's release work.
    return ActiveCollector.merge(underlying.destroy());
  }

  @Override
  public boolean isPrimitive() {
    // Always reported as primitive, and isDead below always returns false, without consulting the
    // underlying chunk.
    return true;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public void findRowsEqualTo(
      Object filter,
      long txLimit,
      IChunkLong versions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    // The filter is converted once; transaction limit, versions, range, mapping and bitmap go to
    // the underlying chunk as given.
    underlying.findRowsEqualTo(
        offsetObject(filter), txLimit, versions, chunkPos, count, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsEqualTo(
      Object filter, int chunkPos, int count, IRowMapping rowMapping, int mapOffset, IBitmap bitmap) {
    underlying.findRowsEqualTo(offsetObject(filter), chunkPos, count, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsEqualTo(
      Object filter,
      IIntIterator row,
      int chunkPos,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    underlying.findRowsEqualTo(
        offsetObject(filter), row, chunkPos, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsInSet(
      Set<Object> filters,
      long txLimit,
      IChunkLong versions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    // The whole set is converted into a new HashSet before the call, costing one allocation and
    // one conversion per filter on each lookup.
    underlying.findRowsInSet(
        offsetObjects(filters), txLimit, versions, chunkPos, count, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsInSet(
      Set<Object> filters, int chunkPos, int count, IRowMapping rowMapping, int mapOffset, IBitmap bitmap) {
    underlying.findRowsInSet(offsetObjects(filters), chunkPos, count, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsInSet(
      Set<Object> filters,
      IIntIterator arrayOffsets,
      int chunkBase,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap out) {
    underlying.findRowsInSet(offsetObjects(filters), arrayOffsets, chunkBase, rowMapping, mapOffset, out);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object filter,
      IChunkLong transactions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    // Transaction-scoped lookups follow the same pattern: convert the filter, then forward the
    // transaction chunk, range and mapping untouched.
    underlying.findRowsInTransactionEqualTo(
        offsetObject(filter), transactions, chunkPos, count, rowMapping, mapOffset, bitmap);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object filter,
      IChunkLong transactions,
      IBitmap deletions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    underlying.findRowsInTransactionEqualTo(
        offsetObject(filter),
        transactions,
        deletions,
        chunkPos,
        count,
        rowMapping,
        mapOffset,
        bitmap);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object filter,
      IIntIterator arrayOffsets,
      IBitmap deletions,
      int chunkBase,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap out) {
    underlying.findRowsInTransactionEqualTo(
        offsetObject(filter), arrayOffsets, deletions, chunkBase, rowMapping, mapOffset, out);
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> filters,
      IChunkLong transactions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    underlying.findRowsInTransactionInSet(
        offsetObjects(filters),
        transactions,
        chunkPos,
        count,
        rowMapping,
        mapOffset,
        bitmap);
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> filters,
      IChunkLong transactions,
      IBitmap deletions,
      int chunkPos,
      int count,
      IRowMapping rowMapping,
      int mapOffset,
      IBitmap bitmap) {
    underlying.findRowsInTransactionInSet(
        offsetObjects(filters),
        transactions,
        deletions,
        chunkPos,
        count,
        rowMapping,
        mapOffset,
        bitmap);
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> filters,
      IIntIterator offsets,
      IBitmap deletions,
      int chunkBase,
      IRowMapping rowMapping,
      int batchBase,
      IBitmap out) {
    underlying.findRowsInTransactionInSet(
        offsetObjects(filters), offsets, deletions, chunkBase, rowMapping, batchBase, out);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Reports no off-heap memory of its own and a 28-byte shallow on-heap size, nests the
    // underlying chunk's statistic as its child, gives length as 0, and records both this class
    // and the underlying class as creators.
    return new ChunkStatistic.Builder()
        .withName("Chunk")
        .withMemoryFootPrint(0L, getShallowOnHeap())
        .withChild(underlying.getMemoryStatistic(blockIdsCollector))
        .withAttribute("chunkId", getChunkId())
        .withAttribute("length", 0)
        .withCreatorClasses(getClass(), underlying.getClass())
        .build();
  }

  protected long getShallowOnHeap() {

    // Fixed estimate: 16 + 8 + 4 = 28 bytes, independent of the underlying chunk's size.
    long size = 16;

    size += 8;

    size += 4;

    return size;
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // On-heap use is the underlying chunk's retained on-heap size plus this wrapper's 28 bytes;
    // off-heap use below comes only from the underlying chunk.
    long off = underlying.getMemoryStatistic().getRetainedOnHeap();
    off += getShallowOnHeap();
    return off;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return underlying.getMemoryStatistic().getRetainedOffHeap();
  }

  @Override
  public String getChunkType() {
    // For example, if the base type name is "Offset" and the underlying chunk reports "Int", the
    // result is "Offset[underlying = Int]".
    return super.getChunkType() + "[underlying = " + underlying.getChunkType() + "]";
  }
}
