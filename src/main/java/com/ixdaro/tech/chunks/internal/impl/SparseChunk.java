/*
 * Presents a selected subset of another chunk's rows as a dense chunk of its own, translating each
 * sparse position through an IRowMapping before delegating to the underlying chunk.
 * Single-position reads, writes, adds, null checks and cell copies look the position up with
 * mapping.get. Transfer and compress instead rewrite their whole array of row pairs with
 * createCompositeRowsMapping. Searches and vector collection pass this chunk's mapping down so the
 * underlying chunk can translate. Destroy and replacement return Runnables built by static
 * helpers, and a flag decides whether the mapping's own destroy runnable is merged in.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.ICanCollectVectors;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Arrays;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * SparseChunks represent Chunks that don't contain consecutive rows.
 * This class delegates all of its tasks to an underlying Chunk and simply remaps the rows.
 */
public class SparseChunk<K, ChunkTypeT extends IChunk<K>> implements ICanCollectVectors<K> {

  /**
   * Id of this wrapper, separate from the underlying chunk's id; it is the id reported by
   * getMemoryStatistic.
   */
  protected final long chunkId;

  /**
   * Chunk holding the actual values; positions handed to it are underlying rows, not positions in
   * this sparse view.
   */
  protected final ChunkTypeT underlying;

  /**
   * Translates a sparse position into an underlying row; get must give a valid underlying row for
   * every position a caller uses.
   */
  protected final IRowMapping mapping;

  /**
   * Constructor.
   *
   * @param underlying the Chunk on which to delegate tasks
   * @param mapping the positions of the selected rows in the underlying chunk.
   */
  public SparseChunk(final ChunkTypeT underlying, final IRowMapping mapping) {
    // Wrapping a sparse chunk is rejected, so a single mapping lookup always lands on a row of a
    // non-sparse chunk.
    assert !(underlying instanceof SparseChunk);
    // Each wrapper draws a fresh id from the allocator instead of reusing the underlying chunk's
    // id.
    this.chunkId = Chunks.allocator().createChunkId();
    this.underlying = underlying;
    this.mapping = mapping;
  }

  @Override
  public long getChunkId() {
    return this.chunkId;
  }

  /**
   * Gives access to the underlying chunk.
   *
   * @return the chunk containing the data
   */
  public ChunkTypeT getUnderlying() {
    return this.underlying;
  }

  @Override
  public int getBindingType() {
    return this.underlying.getBindingType();
  }

  @Override
  public boolean isNull(final int position) {
    // Like every positional accessor below, the position goes through mapping.get first; with a
    // mapping 0→5, 1→9, isNull(1) asks the underlying chunk about row 9.
    return this.underlying.isNull(this.mapping.get(position));
  }

  @Override
  public int capacity() {
    // Returns the capacity of the whole underlying chunk, not the number of mapped rows.
    return this.underlying.capacity();
  }

  @Override
  public K read(final int position) {
    return this.underlying.read(this.mapping.get(position));
  }

  @Override
  public void copyInto(final int row, final ICellWriter cell) {
    this.underlying.copyInto(this.mapping.get(row), cell);
  }

  @Override
  public void transfer(final IWritableTable destination, final int destinationColumn,
      final int[] rowsMapping, final int numRows) {
    // Source rows in rowsMapping are sparse positions, so they are translated before the
    // underlying chunk copies them; destination rows pass through untouched.
    final int[] compositeRowsMapping = this.createCompositeRowsMapping(rowsMapping, numRows);
    this.underlying.transfer(destination, destinationColumn, compositeRowsMapping, numRows);
  }

  /**
   * rowsMapping holds pairs (source row, destination row) at indexes 2i and 2i+1. With mapping
   * 0→5, 1→9, rowsMapping [1, 0, 0, 1] and numRows 2, the result is [9, 0, 5, 1].
   */
  protected int[] createCompositeRowsMapping(final int[] rowsMapping, final int numRows) {
    // The result has the same length as the input, so any entries past 2 * numRows stay 0.
    final int[] compositeRowsMapping = new int[rowsMapping.length];
    // Steps by two to visit one (source, destination) pair per iteration; only the first numRows
    // pairs are read.
    for (int i = 0; i < 2 * numRows; i += 2) {
      compositeRowsMapping[i] = this.mapping.get(rowsMapping[i]);
      // The destination row is copied as is, because it refers to the destination table, not to
      // this chunk.
      compositeRowsMapping[i + 1] = rowsMapping[i + 1];
      // A negative translated row means the sparse position has no underlying row; the message
      // prints the input pairs and the mapping.
      assert compositeRowsMapping[i] >= 0 : Arrays.toString(rowsMapping) + " " + this.mapping;
    }
    return compositeRowsMapping;
  }

  @Override
  public boolean canCollectVectors() {
    // Vector collection is possible only when the underlying chunk supports it, since
    // collectVectors casts and delegates without another check.
    return (this.underlying instanceof ICanCollectVectors)
        && ((ICanCollectVectors) this.underlying).canCollectVectors();
  }

  @Override
  public void collectVectors(final IntPredicate notPredicate, final IRowMapping rowMapping,
      final int maxRowId) {
    // A mapping from the caller is not expected here. This chunk's own mapping is passed down so
    // the underlying chunk collects only the selected rows, with maxRowId forwarded unchanged.
    assert rowMapping == null;
    ((ICanCollectVectors) this.underlying).collectVectors(notPredicate, this.mapping, maxRowId);
  }

  @Override
  public Runnable destroy() {
    // Destroys both the underlying chunk and the mapping.
    return destroyer(this, true);
  }

  /**
   * destroyMapping false releases only the underlying chunk and leaves the mapping alive.
   */
  public static Runnable destroyer(final SparseChunk<?, ?> sparseChunk,
      final boolean destroyMapping) {
    // The underlying chunk's destroy is called right away; only the returned Runnable is deferred
    // to the caller.
    final Runnable destroyUnderlying = sparseChunk.underlying.destroy();
    return destroyMapping
        ? ActiveCollector.merge(destroyUnderlying, sparseChunk.mapping.destroy())
        : destroyUnderlying;
  }

  @Override
  public Runnable replaceBy(final IChunk<?> replacement) {
    return replacer(this, replacement, true);
  }

  public static Runnable replacer(final SparseChunk<?, ?> oldChunk, final IChunk<?> newChunk,
      final boolean destroyMapping) {
    // When the replacement is also sparse, only the underlying chunks are replaced one by the
    // other. The new sparse chunk keeps its own mapping, and the old mapping is destroyed if
    // destroyMapping is set.
    if (newChunk instanceof SparseChunk) {
      final Runnable underlyingReplace =
          oldChunk.underlying.replaceBy(((SparseChunk<?, ?>) newChunk).getUnderlying());
      return destroyMapping
          ? ActiveCollector.merge(underlyingReplace, oldChunk.mapping.destroy())
          : underlyingReplace;
    }
    // For a replacement that is not sparse, the old chunk is simply destroyed, exactly as
    // destroyer does.
    return destroyer(oldChunk, destroyMapping);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Reports this wrapper's own id, with the underlying chunk's statistic as its only child.
    return new ChunkStatistic.Builder().withName("Chunk").withAttribute("chunkId", getChunkId())
        .withChildren(this.underlying.getMemoryStatistic(blockIdsCollector))
        .withCreatorClasses(this.getClass()).build();
  }

  @Override
  public boolean readBoolean(final int position) {
    return this.underlying.readBoolean(this.mapping.get(position));
  }

  @Override
  public int readInt(final int position) {
    return this.underlying.readInt(this.mapping.get(position));
  }

  @Override
  public long readLong(final int position) {
    return this.underlying.readLong(this.mapping.get(position));
  }

  @Override
  public double readDouble(final int position) {
    return this.underlying.readDouble(this.mapping.get(position));
  }

  @Override
  public float readFloat(final int position) {
    return this.underlying.readFloat(this.mapping.get(position));
  }

  @Override
  public boolean isPrimitive() {
    return this.underlying.isPrimitive();
  }

  @Override
  public boolean isDead() {
    // Answers false without consulting the underlying chunk.
    return false;
  }

  @Override
  public void reset() {
    // Reset is refused. The write and add methods below still pass through the mapping to the
    // underlying chunk.
    throw new UnsupportedOperationException("Sparse chunks are read-only.");
  }

  @Override
  public void write(final int position, final Object value) {
    this.underlying.write(this.mapping.get(position), value);
  }

  @Override
  public void writeBoolean(final int position, final boolean value) {
    this.underlying.writeBoolean(this.mapping.get(position), value);
  }

  @Override
  public void writeInt(final int position, final int value) {
    this.underlying.writeInt(this.mapping.get(position), value);
  }

  @Override
  public void writeLong(final int position, final long value) {
    this.underlying.writeLong(this.mapping.get(position), value);
  }

  @Override
  public void writeDouble(final int position, final double value) {
    this.underlying.writeDouble(this.mapping.get(position), value);
  }

  @Override
  public void writeFloat(final int position, final float value) {
    this.underlying.writeFloat(this.mapping.get(position), value);
  }

  @Override
  public void writeFromCell(final int row, final IReadableCell cell) {
    this.underlying.writeFromCell(this.mapping.get(row), cell);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    this.underlying.addLong(this.mapping.get(position), addedValue);
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    this.underlying.addInt(this.mapping.get(position), addedValue);
  }

  @Override
  public void addDouble(final int position, final double addedValue) {
    this.underlying.addDouble(this.mapping.get(position), addedValue);
  }

  @Override
  public void addFloat(final int position, final float addedValue) {
    this.underlying.addFloat(this.mapping.get(position), addedValue);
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
    // The caller's mapping argument is not forwarded; this chunk's mapping goes instead, so the
    // underlying chunk searches the selected rows and reports matches by sparse position.
    // chunkBase, chunkLimit and limit pass through unchanged, and the other find overloads follow
    // the same pattern.
    this.underlying.findRowsEqualTo(
        value,
        epoch,
        version,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    this.underlying.findRowsEqualTo(value, chunkBase, chunkLimit, this.mapping, limit, result);
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    this.underlying.findRowsEqualTo(value, filter, chunkBase, this.mapping, limit, result);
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
    this.underlying.findRowsInTransactionEqualTo(
        value,
        version,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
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
    this.underlying.findRowsInTransactionEqualTo(
        value,
        version,
        deletions,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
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
    this.underlying.findRowsInTransactionEqualTo(
        value,
        filter,
        deletions,
        chunkBase,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> objects,
      final long epoch,
      final IChunkLong version,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    this.underlying.findRowsInSet(
        objects,
        epoch,
        version,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> objects,
      final int chunkBase,
      final int chunkLimit,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    this.underlying.findRowsInSet(objects, chunkBase, chunkLimit, this.mapping, limit, result);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final IIntIterator filter,
      final int chunkBase,
      final IRowMapping mapping,
      final int limit,
      final IBitmap result) {
    this.underlying.findRowsInSet(values, filter, chunkBase, this.mapping, limit, result);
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
    this.underlying.findRowsInTransactionInSet(
        values,
        version,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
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
    this.underlying.findRowsInTransactionInSet(
        values,
        version,
        deletions,
        chunkBase,
        chunkLimit,
        this.mapping,
        limit,
        result);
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
    this.underlying.findRowsInTransactionInSet(
        values,
        filter,
        deletions,
        chunkBase,
        this.mapping,
        limit,
        result);
  }

  @Override
  public IChunk<K> compress(
      final IRowMapping mapping,
      final int[] arrayMapping,
      final int newChunkSize,
      final IChunkFactory<K> defaultChunkCreator) {
    // An identity mapping means no rows are removed, so the chunk is returned as it is without
    // building a new one.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this;
    }
    // arrayMapping holds (source, destination) pairs, so its length divided by two is the number
    // of pairs. Sources are translated to underlying rows, and the underlying chunk builds the
    // compressed result, so the result is no longer sparse.
    return this.underlying.compress(
        mapping,
        this.createCompositeRowsMapping(arrayMapping, arrayMapping.length / 2),
        newChunkSize,
        defaultChunkCreator);
  }

  @Override
  public String getChunkType() {
    // Adds the underlying chunk's type in brackets to the default type name, so the real storage
    // shows up in diagnostics.
    return ICanCollectVectors.super.getChunkType() + "[underlying = " + this.underlying.getChunkType() + "]";
  }

}
