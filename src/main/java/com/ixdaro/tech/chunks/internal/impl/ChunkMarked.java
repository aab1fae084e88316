/*
 * Presents one chunk that pairs a value chunk with a boolean flag chunk. Only readBoolean and
 * writeBoolean reach the flags, and every other read, write, add, transfer and search call is
 * forwarded to the value chunk unchanged. Searches therefore never look at flags. reset, destroy
 * and the memory statistic cover both chunks together. compress rebuilds only the values and drops
 * the flags. replaceBy then recognises that compressed values chunk and frees just the flags, so
 * the values stay alive.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.util.Set;

/**
 * Marked chunk. It is composed of a chunk of values and another chunk of flags.
 *
 * @param <K> Type of stored objects in chunk
 */
public class ChunkMarked<K> implements IChunk<K>, Serializable {

  /** The serial version UID. Its value allows to detect version incompatibilities. */
  private static final long serialVersionUID = -3318178876328165384L;

  /**
   * Identifier of the chunk among other chunks. For a given instance of {@link IChunk}, it is
   * guaranteed to not change.
   */
  protected final long chunkId;

  /**
   * Holds every row value. Its capacity is the capacity reported for the whole marked chunk.
   */
  protected final IChunk<K> objects;

  /**
   * Holds one flag per row. The constructor ensures its capacity is at least that of objects, so
   * every value row has a flag.
   */
  protected final IChunkBoolean flags;

  @Override
  public long getChunkId() {
    return this.chunkId;
  }

  /**
   * Rejects flags smaller than objects. For example, 256 values with 128 flags would leave rows
   * 128 to 255 without a mark. A larger flag chunk is accepted.
   */
  public ChunkMarked(final IChunk<K> objects, final IChunkBoolean flags) {
    if (objects.capacity() > flags.capacity()) {
      throw new IllegalArgumentException(
          "Cannot mark "
              + objects
              + " of capacity "
              + objects.capacity()
              + " with "
              + flags
              + " of capacity "
              + flags.capacity());
    }
    // Each new instance takes a fresh identifier from the allocator, rather than reusing the one
    // held by the wrapped values chunk.
    this.chunkId = Chunks.allocator().createChunkId();
    this.objects = objects;
    this.flags = flags;
  }

  @Override
  public boolean isDead() {
    // Always false, whatever the state of the two wrapped chunks.
    return false;
  }

  @Override
  public int getBindingType() {
    return 128;
  }

  @Override
  public boolean readBoolean(final int at) {
    // Flags are stored separately from values, so reading or writing a flag never changes the
    // value at the same row.
    return this.flags.readBoolean(at);
  }

  @Override
  public void writeBoolean(final int at, final boolean print) {
    this.flags.writeBoolean(at, print);
  }

  @Override
  public boolean isPrimitive() {
    return this.objects.isPrimitive();
  }

  @Override
  public boolean isNull(final int at) {
    return this.objects.isNull(at);
  }

  @Override
  public void freeRow(final int rowId) {
    // Only the value row is freed. The flag at that row keeps whatever was last written until
    // reset.
    this.objects.freeRow(rowId);
  }

  @Override
  public K read(final int at) {
    return this.objects.read(at);
  }

  @Override
  public int readInt(final int at) {
    return this.objects.readInt(at);
  }

  @Override
  public long readLong(final int at) {
    return this.objects.readLong(at);
  }

  @Override
  public double readDouble(final int at) {
    return this.objects.readDouble(at);
  }

  @Override
  public float readFloat(final int at) {
    return this.objects.readFloat(at);
  }

  @Override
  public void copyInto(final int at, final ICellWriter writer) {
    this.objects.copyInto(at, writer);
  }

  @Override
  public void write(final int at, final Object object) {
    this.objects.write(at, object);
  }

  @Override
  public void writeInt(final int at, final int i) {
    this.objects.writeInt(at, i);
  }

  @Override
  public void writeLong(final int at, final long l) {
    this.objects.writeLong(at, l);
  }

  @Override
  public void writeDouble(final int at, final double d) {
    this.objects.writeDouble(at, d);
  }

  @Override
  public void writeFloat(int at, float f) {
    this.objects.writeFloat(at, f);
  }

  @Override
  public void writeFromCell(final int at, final IReadableCell cell) {
    this.objects.writeFromCell(at, cell);
  }

  @Override
  public void addLong(int at, long addedValue) {
    this.objects.addLong(at, addedValue);
  }

  @Override
  public void addInt(int at, int addedValue) {
    this.objects.addInt(at, addedValue);
  }

  @Override
  public void addDouble(int at, double addedValue) {
    this.objects.addDouble(at, addedValue);
  }

  @Override
  public void addFloat(int at, float addedValue) {
    this.objects.addFloat(at, addedValue);
  }

  @Override
  public int capacity() {
    // Uses the value chunk's capacity, not the flag chunk's, because the flags may be larger.
    return this.objects.capacity();
  }

  @Override
  public void transfer(
      final IWritableTable table, final int column, final int[] newRows, final int len) {
    this.objects.transfer(table, column, newRows, len);
  }

  @Override
  public void reset() {
    // Both chunks are reset, so values and flags return to their initial state together.
    this.objects.reset();
    this.flags.reset();
  }

  @Override
  public Runnable destroy() {
    return destroyer(this);
  }

  /**
   * Destroys both wrapped chunks and merges the two returned cleanup actions into one Runnable, so
   * running it cleans up values and flags.
   */
  static Runnable destroyer(final ChunkMarked<?> cm) {
    final Runnable r1 = cm.objects.destroy();
    final Runnable r2 = cm.flags.destroy();
    return ActiveCollector.merge(r1, r2);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector seen) {
    // Reports the value chunk and the flag chunk as two children of one statistic tagged with this
    // wrapper's chunk identifier. The shared seen collector is passed to both children.
    return new ChunkStatistic.Builder()
        .withChildren(this.objects.getMemoryStatistic(seen), this.flags.getMemoryStatistic(seen))
        .withCreatorClasses(this.getClass())
        .withAttribute("chunkId", this.getChunkId())
        .build();
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final long rowTransaction,
      final IChunkLong chunkTransactions,
      final int rowBase,
      final int nbRows,
      final IRowMapping destination,
      final int dstBase,
      final IBitmap selection) {
    // Every search overload below delegates straight to the value chunk with identical arguments,
    // so flags never influence which rows match.
    this.objects.findRowsEqualTo(
        value, rowTransaction, chunkTransactions, rowBase, nbRows, destination, dstBase, selection);
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final int rowBase,
      final int nbRows,
      final IRowMapping destination,
      final int dstBase,
      final IBitmap result) {
    this.objects.findRowsEqualTo(value, rowBase, nbRows, destination, dstBase, result);
  }

  @Override
  public void findRowsEqualTo(
      final Object value,
      final IIntIterator rows,
      final int rowsIdAdd,
      final IRowMapping destination,
      final int offset,
      final IBitmap selection) {
    this.objects.findRowsEqualTo(value, rows, rowsIdAdd, destination, offset, selection);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final long rowTransaction,
      final IChunkLong chunkTransactions,
      final int rowBase,
      final int nbRows,
      final IRowMapping destination,
      final int dstBase,
      final IBitmap selection) {
    this.objects.findRowsInSet(
        values, rowTransaction, chunkTransactions, rowBase, nbRows, destination, dstBase, selection);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final int rowBase,
      final int nbRows,
      final IRowMapping destination,
      final int dstBase,
      final IBitmap result) {
    this.objects.findRowsInSet(values, rowBase, nbRows, destination, dstBase, result);
  }

  @Override
  public void findRowsInSet(
      final Set<Object> values,
      final IIntIterator rows,
      final int rowsIdAdd,
      final IRowMapping destination,
      final int offset,
      final IBitmap result) {
    this.objects.findRowsInSet(values, rows, rowsIdAdd, destination, offset, result);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IChunkLong chunkTransactions,
      int startRow,
      int transactionHashCompressedSize,
      IRowMapping localRowToRows,
      int rowToRowsIdAdd,
      IBitmap output) {
    this.objects.findRowsInTransactionEqualTo(
        value,
        chunkTransactions,
        startRow,
        transactionHashCompressedSize,
        localRowToRows,
        rowToRowsIdAdd,
        output);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IChunkLong versionsChunk,
      IBitmap selection,
      int transactionToSearch,
      int startRow,
      IRowMapping rowProjection,
      int rowToRowsIdAdd,
      IBitmap output) {
    this.objects.findRowsInTransactionEqualTo(
        value,
        versionsChunk,
        selection,
        transactionToSearch,
        startRow,
        rowProjection,
        rowToRowsIdAdd,
        output);
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IIntIterator selection,
      IBitmap transactionOfValue,
      int rowToRowsIdAdd,
      IRowMapping rowProjection,
      int rowBaseOffset,
      IBitmap rowToSearchValue) {
    this.objects.findRowsInTransactionEqualTo(
        value,
        selection,
        transactionOfValue,
        rowToRowsIdAdd,
        rowProjection,
        rowBaseOffset,
        rowToSearchValue);
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong chunkTransactions,
      final int startRow,
      final int transactionHashCompressedSize,
      final IRowMapping localRowToRows,
      final int rowToRowsIdAdd,
      final IBitmap output) {
    this.objects.findRowsInTransactionInSet(
        values,
        chunkTransactions,
        startRow,
        transactionHashCompressedSize,
        localRowToRows,
        rowToRowsIdAdd,
        output);
  }

  @Override
  public void findRowsInTransactionInSet(
      final Set<Object> values,
      final IChunkLong versionsChunk,
      final IBitmap selection,
      final int transactionToSearch,
      final int startRow,
      final IRowMapping rowProjection,
      final int rowToRowsIdAdd,
      final IBitmap output) {
    this.objects.findRowsInTransactionInSet(
        values,
        versionsChunk,
        selection,
        transactionToSearch,
        startRow,
        rowProjection,
        rowToRowsIdAdd,
        output);
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> values,
      IIntIterator selection,
      IBitmap transactionOfValue,
      int rowToRowsIdAdd,
      IRowMapping rowProjection,
      int rowBaseOffset,
      IBitmap rowToSearchValue) {
    this.objects.findRowsInTransactionInSet(
        values,
        selection,
        transactionOfValue,
        rowToRowsIdAdd,
        rowProjection,
        rowBaseOffset,
        rowToSearchValue);
  }

  /**
   * Builds a new marked chunk from a value chunk and a flag chunk. Subclasses override it to
   * return their own type, as ChunkMarkedVector does.
   */
  protected ChunkMarked<K> createChunk(final IChunk<K> objects, final IChunkBoolean flags) {
    return new ChunkMarked<>(objects, flags);
  }

  @Override
  public IChunk<K> compress(
      final IRowMapping mapping,
      final int[] compressedRows,
      final int newchunksize,
      final IChunkFactory<K> defaultChunkCreator) {
    // The factory keeps the caller's allocator, transient setting and allocation settings, but
    // allocates plain object chunks. Whatever the value chunk builds while compressing is
    // therefore an ordinary object chunk.
    final IChunkFactory<K> underlyingFactory =
        new ChunkFactory<>(
            defaultChunkCreator.getChunkAllocator(),
            defaultChunkCreator.isTransient(),
            defaultChunkCreator.getAllocationSettings(),
            (a, s, c) -> a.allocateChunkObject(c));
    // Only the values are compressed, and the result is not wrapped again, so the compressed chunk
    // carries no flags.
    return this.objects.compress(mapping, compressedRows, newchunksize, underlyingFactory);
  }

  @Override
  public Runnable replaceBy(final IChunk<?> replacement) {
    // When the replacement is the very value chunk this wrapper holds, that chunk must survive.
    // Only the flag chunk is destroyed and its cleanup returned.
    if (replacement == this.objects) {
      return this.flags.destroy();
    } else {
      // Any other replacement falls back to the interface's default behaviour.
      return IChunk.super.replaceBy(replacement);
    }
  }
}
