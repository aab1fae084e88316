/*
 * Stores non-negative integers in an internal primitive integer chunk that is swapped for a wider
 * one whenever a written value exceeds that chunk's boundary. Writes and increments go through
 * writeInt, which rejects negatives, asks the subclass's upgrade for a chunk of an order derived
 * from the value, replaces the internal reference and only then writes. Reads widen the stored int
 * to long, float or double. Lookups, transfer, fill, reset, destroy and memory reporting forward
 * to whichever internal chunk is current. Serialization writes and reads only the internal chunk.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Abstract AChunk implementation for positive integers. Such a chunk has a boundary and will
 * upgrade its order when adding values that are out of its boundary.
 */
public abstract class AChunkPositiveInteger extends AChunk<Integer>
  implements IChunkPositiveInteger, Externalizable {

  /** The underlying chunk. */
  protected volatile IChunkPrimitiveInteger internal;

  /**
   * Constructor used for deserialization.
   */
  protected AChunkPositiveInteger() {

  }

  /**
   * Build a AChunkPositiveInteger.
   *
   * @param internal the underlying chunk
   */
  protected AChunkPositiveInteger(IChunkPrimitiveInteger internal) {
    // The given chunk becomes the initial store; later upgrades replace this reference, so a
    // caller still holding the old internal chunk will not see writes made after an upgrade.
    this.internal = internal;
  }

  @Override
  public IChunkPrimitiveInteger getInternalChunk() {
    // Returns whichever internal chunk is current, which can change after any write that triggers
    // an upgrade.
    return this.internal;
  }

  @Override
  public boolean isNull(int offset) {
    // No offset is ever reported as null here, whatever the internal chunk holds.
    return false;
  }

  @Override
  public int capacity() {
    return this.internal.capacity();
  }

  @Override
  public Integer read(int offset) {
    // Boxes the int returned by readInt.
    return readInt(offset);
  }

  @Override
  public int readInt(int offset) {
    return internal.readInt(offset);
  }

  @Override
  public long readLong(int offset) {
    // Each wider read returns the stored int converted by Java's widening rules.
    return internal.readInt(offset);
  }

  @Override
  public float readFloat(int offset) {
    return internal.readInt(offset);
  }

  @Override
  public double readDouble(int offset) {
    return internal.readInt(offset);
  }

  @Override
  public void write(int offset, Object event) {
    // The cast and unboxing mean a null event throws NullPointerException and a non-Integer throws
    // ClassCastException before any range check runs.
    writeInt(offset, (Integer) event);
  }

  @Override
  public void writeInt(int offset, int event) {
    // Negatives are rejected before any upgrade so the internal chunk never receives one; for
    // example writeInt(3, -1) throws and leaves the chunk unchanged.
    if (event < 0) {
      throw new IllegalArgumentException(
        "This chunk cannot store negative integers: " + event);
    }
    // A value above the current boundary forces an upgrade first: with a boundary of 255, writing
    // 300 computes a new order from 301 and installs the chunk returned by upgrade. Values at or
    // below the boundary are written directly.
    if (event > internal.getBoundary()) {
      int newOrder = UnsafeUtil.getOrder(event + 1);
      // The field is volatile, so other threads reading it see the upgraded chunk once this
      // assignment completes; the write below then targets the new chunk.
      internal = upgrade(newOrder);
    }
    internal.writeInt(offset, event);
  }

  @Override
  public void addInt(int offset, int increment) {
    // Goes through writeInt so the sum gets the same checks: 5 plus -7 gives -2 and throws, while
    // 250 plus 10 with a boundary of 255 triggers an upgrade. The read and the write are separate
    // steps, not one atomic update.
    int val = readInt(offset);
    writeInt(offset, val + increment);
  }

  @Override
  public void transfer(
    IWritableTable output,
    int fieldIndex,
    int[] originalRowIds,
    int length) {
    // Copying rows into the output table is done entirely by the current internal chunk.
    internal.transfer(output, fieldIndex, originalRowIds, length);
  }

  @Override
  public void fill(int value) {
    internal.fill(value);
  }

  @Override
  public boolean equals(int offset, int value) {
    return internal.equals(offset, value);
  }

  @Override
  public int getOrder() {
    // Order and boundary are those of the current internal chunk, so both can grow after an
    // upgrade.
    return internal.getOrder();
  }

  public int getBoundary() {
    return internal.getBoundary();
  }

  @Override
  public void reset() {
    internal.reset();
  }

  @Override
  public Runnable destroy() {
    // Only the current internal chunk is destroyed; the returned runnable is whatever it supplies.
    return internal.destroy();
  }

  /**
   * Creates the internal chunk able to store values of the given order.
   *
   * @param newOrder the new order
   * @return the upgraded internal chunk
   */
  public abstract IChunkPrimitiveInteger upgrade(int newOrder);

  @Override
  public AMemoryStatistic getMemoryStatistic(
    final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Reports no off-heap memory of its own, a 24-byte shallow on-heap size, the current capacity
    // as length, and the internal chunk's statistic as its child.
    return new ChunkStatistic.Builder()
      .withName("Chunk")
      .withCreatorClasses(getClass())
      .withMemoryFootPrint(0L, getShallowOnHeap())
      .withAttribute("chunkId", getChunkId())
      .withAttribute("length", capacity())
      .withChild(this.internal.getMemoryStatistic(blockIdsCollector))
      .build();
  }

  protected long getShallowOnHeap() {
    // Fixed estimate: 16 + 8 = 24 bytes, independent of the internal chunk's size.
    long size = 16;

    size += 8;

    return size;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    // Off-heap memory comes only from the internal chunk; on-heap use below adds its retained size
    // to the 24-byte shallow size.
    return internal.getMemoryStatistic().getRetainedOffHeap();
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    long size = getShallowOnHeap();
    size += this.internal.getMemoryStatistic().getRetainedOnHeap();

    return size;
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public void findRowsEqualTo(
    final Object key,
    final long txLimit,
    final IChunkLong rowMapping,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    // Keys and all other arguments are forwarded unchanged to the current internal chunk; no key
    // conversion happens at this level.
    this.internal.findRowsEqualTo(key, txLimit, rowMapping, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsEqualTo(
    final Object key,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsEqualTo(key, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsEqualTo(
    final Object key,
    final IIntIterator rows,
    final int offset,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsEqualTo(key, rows, offset, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInSet(
    final Set<Object> keys,
    final long txLimit,
    final IChunkLong rowMapping,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInSet(keys, txLimit, rowMapping, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInSet(
    final Set<Object> keys,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInSet(keys, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInSet(
    final Set<Object> keys,
    final IIntIterator rows,
    final int offset,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInSet(keys, rows, offset, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionEqualTo(
    final Object key,
    final IChunkLong transactionIds,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    // Transaction-scoped searches follow the same pattern, reaching whichever internal chunk is
    // current at call time.
    this.internal.findRowsInTransactionEqualTo(key, transactionIds, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionEqualTo(
    final Object key,
    final IChunkLong transactionIds,
    final IBitmap deletions,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInTransactionEqualTo(key, transactionIds, deletions, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionEqualTo(
    final Object key,
    final IIntIterator rows,
    final IBitmap deletions,
    final int offset,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInTransactionEqualTo(key, rows, deletions, offset, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionInSet(
    final Set<Object> keys,
    final IChunkLong transactionId,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInTransactionInSet(keys, transactionId, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionInSet(
    final Set<Object> keys,
    final IChunkLong transactionId,
    final IBitmap deletions,
    final int offset,
    final int count,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInTransactionInSet(keys, transactionId, deletions, offset, count, mapping, chunkBase, out);
  }

  @Override
  public void findRowsInTransactionInSet(
    final Set<Object> keys,
    final IIntIterator rows,
    final IBitmap deletions,
    final int offset,
    final IRowMapping mapping,
    final int chunkBase,
    final IBitmap out) {
    this.internal.findRowsInTransactionInSet(keys, rows, deletions, offset, mapping, chunkBase, out);
  }

  @Override
  public IChunk<Integer> compress(
    IRowMapping mapping,
    int[] newRowIds,
    int newRowCount,
    IChunkFactory<Integer> defaultFactory) {
    // Compression is handed to ChunkCompressionUtil with this wrapper, not the internal chunk, as
    // the source.
    return ChunkCompressionUtil.compressChunkInteger(
      this,
      mapping,
      newRowIds,
      newRowCount,
      defaultFactory);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only the internal chunk is written; readExternal restores exactly that object into the
    // field, so the two methods must stay in step.
    out.writeObject(this.internal);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Runs on an instance made by the no-argument constructor, whose internal field stays null
    // until this assignment.
    this.internal = (IChunkPrimitiveInteger) in.readObject();
  }
}
