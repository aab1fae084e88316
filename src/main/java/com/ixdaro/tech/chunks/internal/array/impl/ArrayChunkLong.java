/*
 * A mutable column chunk of longs backed by a plain long array, where position N reads and writes
 * array element N directly. Plain reads and writes index the array, while the volatile reads and
 * writes and compareAndSet reach the same elements through Unsafe, using the array base offset and
 * index shift, so ordinary and atomic access share one buffer. The search methods walk chunk rows,
 * translate each one to a physical position with localRow, compare the stored long with one value
 * or a set of values, and mark each match in a result bitmap as a global row (chunkBase plus chunk
 * row). Some variants also filter rows by a version chunk against an epoch or by a deletions
 * bitmap, and others visit only the rows supplied by a filter iterator. A nonzero limit ends a
 * scan once the result bitmap's cardinality, counted from its size on entry, reaches that limit.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

import sun.misc.Unsafe;

/**
 * A chunk of longs backed by an array: <br>
 * The values are physically linked to the index. e.g. <tt>readLong(1000)</tt> will read the
 * <b>1000</b>th value in the <b>.data</b> array.
 *
 */
public class ArrayChunkLong extends AChunk<Long> implements IConcurrentChunkLong, Serializable {

  /** Serial Version UID. */
  private static final long serialVersionUID = -8491694791436131862L;

  /** The data held in this chunk. */
  protected final long[] data;

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   */
  public ArrayChunkLong(final int size) {
    // Java zero-fills a new long array, so a chunk built from a size alone reads 0 at every
    // position.
    this(new long[size]);
  }

  /**
   * Constructor.
   *
   * @param data Array to be used as content
   */
  public ArrayChunkLong(final long[] data) {
    // The array itself becomes the backing store, not a copy, so writes through this chunk and
    // through any other reference to the array see each other.
    this.data = data;
  }

  /**
   * Constructor.
   *
   * @param size Size of the chunk
   * @param initialValue Initial long value
   */
  public ArrayChunkLong(final int size, final long initialValue) {
    this(size);
    // The fill is skipped for zero because a fresh array already holds 0L everywhere; a size 1024
    // chunk with initial value 0 avoids a pass over 1024 slots.
    if (initialValue != 0L) {
      fill(initialValue);
    }
  }

  @Override
  public boolean isDead() {
    return false;
  }

  @Override
  public int capacity() {
    // Capacity is fixed for the chunk's life because the backing array is final and never
    // replaced.
    return this.data.length;
  }

  @Override
  public Long read(final int position) {
    // Boxes the primitive read; a position outside [0, capacity()) throws
    // ArrayIndexOutOfBoundsException from the array access.
    return this.readLong(position);
  }

  @Override
  public long readLong(final int position) {
    return this.data[position];
  }

  @Override
  public float readFloat(final int position) {
    // The long to float widening can round large values: 16777217 reads back as 16777216.0f.
    return this.readLong(position);
  }

  @Override
  public double readDouble(final int position) {
    // The long to double widening is exact only up to 2^53 in magnitude; larger values may round.
    return this.readLong(position);
  }

  @Override
  public long readLongVolatile(final int position) {
    // The byte address is longArrayBase plus position shifted by longArrayShift; the cast to long
    // before shifting keeps large positions from overflowing int. With a shift of 3, position 10
    // is at base + 80. No array bounds check happens on this path, so callers must keep position
    // below capacity().
    return UNSAFE.getLongVolatile(
            this.data,
            longArrayBase + ((long) position << longArrayShift)
    );
  }

  @Override
  public void write(final int position, final Object value) {
    // The value is cast to Long and unboxed, so null throws NullPointerException and a non-Long
    // throws ClassCastException.
    this.writeLong(position, (Long) value);
  }

  @Override
  public void writeInt(final int position, final int value) {
    // The int is sign-extended, so -1 is stored as -1L.
    this.writeLong(position, value);
  }

  @Override
  public void writeLong(final int position, final long value) {
    // A plain store with no ordering guarantee toward other threads; writers that need the value
    // published use writeLongVolatile instead.
    this.data[position] = value;
  }

  @Override
  public void writeLongVolatile(final int position, final long value) {
    // Uses the same address computation as readLongVolatile and compareAndSet, so all three touch
    // the element that data[position] names.
    UNSAFE.putLongVolatile(
            this.data,
            longArrayBase + ((long) position << longArrayShift),
            value
    );
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    this.addLong(position, addedValue);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    // A plain read-modify-write, so concurrent adds on one position can lose updates;
    // compareAndSet is the atomic path. Sums wrap on overflow: Long.MAX_VALUE plus 1 gives
    // Long.MIN_VALUE.
    this.data[position] += addedValue;
  }

  @Override
  public boolean compareAndSet(final int position, final long expectedValue,
          final long updatedValue) {
    // Stores updatedValue only if the element currently equals expectedValue, and returns false
    // with no change otherwise; callers that must succeed retry with a freshly read value.
    return UNSAFE.compareAndSwapLong(
            this.data,
            longArrayBase + ((long) position << longArrayShift),
            expectedValue,
            updatedValue
    );
  }

  @Override
  public void fill(final long value) {
    // Overwrites every slot, including values written earlier.
    Arrays.fill(this.data, value);
  }

  @Override
  public void reset() {
    // Nothing to do
  }

  @Override
  public Runnable destroy() {
    // All storage lives in the on-heap array, so no release work is needed and the shared empty
    // cleaner is returned.
    return ActiveCollector.EMPTY_CLEANER;
  }

  @Override
  public boolean isNull(final int position) {
    // Nullity is not tracked: every position holds a value, and 0 counts as a value.
    return false;
  }

  @Override
  public void transfer(final IWritableTable destination, final int destinationColumn,
          final int[] rowsMapping, final int numRows) {
    // rowsMapping is read as flat (from, to) pairs, so it needs at least 2 * numRows entries. With
    // {5, 0, 7, 1} and numRows 2, row 5 goes to destination row 0 and row 7 goes to row 1 in
    // destinationColumn.
    for (int i = 0, j = 0; i < numRows; i++) {
      final int from = rowsMapping[j++];
      final int to = rowsMapping[j++];
      destination.writeLong(to, destinationColumn, this.readLong(from));
    }
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    // The estimate is a 40-byte fixed overhead plus 8 bytes per long; 1024 longs give 40 + 8192 =
    // 8232 bytes.
    return 40L + (8L * this.data.length);
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    return 0L;
  }

  @Override
  public boolean equals(final int position, final long value) {
    return value == this.readLong(position);
  }

  @Override
  public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version,
          final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    // A null search value can never match because no position is null here, so result is left
    // untouched.
    if (value == null) {
      return;
    }
    // The Object is cast to Long and unboxed; any other boxed type throws ClassCastException.
    final long match = (long) value;
    int chunkRow = 0;
    // When inRange reports false for the value, no row is scanned at all.
    if (!this.inRange(match)) {
      return;
    }
    // ~epoch equals -epoch - 1. A row passes when its version is non-negative or when negEpoch is
    // greater than it: with epoch 5, negEpoch is -6, so version -7 passes while -6 and -3 do not.
    final long negEpoch = ~epoch;
    // A limit of 0 means no cap, and that branch skips the cardinality bookkeeping entirely.
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          // The mapping turns the chunk row into the physical array position that is actually
          // read.
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            // The bit recorded is the global row chunkBase + chunkRow, not the physical position.
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      // Counting starts from bits already set in result, so the limit covers earlier chunks too:
      // with limit 10 and 8 bits already set, the scan stops after 2 more matches.
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            // The count is incremented before the comparison, so the scan returns right after the
            // match that reaches the limit.
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsEqualTo(final Object value, final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    if (value == null) {
      return;
    }
    final long match = (long) value;
    int chunkRow = 0;
    if (!this.inRange(match)) {
      return;
    }
    // Unlike the epoch variant, no version is read here, so every chunk row from 0 up to
    // chunkLimit is a candidate.
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int localRow = this.localRow(chunkRow, mapping);
        if (this.equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int localRow = this.localRow(chunkRow, mapping);
        if (this.equals(localRow, match)) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  @Override
  public void findRowsEqualTo(final Object value, final IIntIterator filter,
          final int chunkBase,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    if (value == null) {
      return;
    }
    final long match = (long) value;
    if (!this.inRange(match)) {
      return;
    }
    // The physical size under the mapping bounds which filter rows belong to this chunk.
    final int capacity = this.getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      // peek is used before next so that a row beyond this chunk stays unconsumed for the next
      // chunk's scan. With chunkBase 1024 and capacity 1024, a peeked row 2050 gives chunkRow
      // 1026, and the loop stops.
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        // next consumes the row that was peeked; the bit set is the filter's own global row.
        final int globalRow = filter.next();
        if (this.equals(localRow, match)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (this.equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public void findRowsInSet(final Set<Object> values, final long epoch,
          final IChunkLong version, final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    // Candidate values go into a primitive set with nulls and values that fail inRange dropped;
    // duplicates collapse into one entry.
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    // If no candidate survives, no row can match and the scan is skipped.
    if (match.isEmpty()) {
      return;
    }
    int chunkRow = 0;
    final long negEpoch = ~epoch;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          final int localRow = this.localRow(chunkRow, mapping);
          // Each visited row costs one hash lookup of its stored long.
          if (match.contains(this.readLong(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final long rowVersion = version.readLong(chunkRow);
        if (rowVersion >= 0 || negEpoch > rowVersion) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (match.contains(this.readLong(localRow))) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInSet(final Set<Object> values, final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    // Same candidate-set construction as the epoch variant, without any version filtering
    // afterwards.
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int localRow = this.localRow(chunkRow, mapping);
        if (match.contains(this.readLong(localRow))) {
          result.set(chunkBase + chunkRow);
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int localRow = this.localRow(chunkRow, mapping);
        if (match.contains(this.readLong(localRow))) {
          result.set(chunkBase + chunkRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    }
  }

  @Override
  public void findRowsInSet(final Set<Object> values, final IIntIterator filter,
          final int chunkBase,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }
    // As in the single-value filter scan, the loop stops at the first filter row past this chunk's
    // physical size.
    final int capacity = this.getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        // The filter's global row is consumed before the lookup, so it advances even when the
        // value does not match.
        if (match.contains(this.readLong(localRow))) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (match.contains(this.readLong(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version,
          final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    if (value == null) {
      return;
    }
    final long match = (long) value;
    if (!this.inRange(match)) {
      return;
    }
    // In this variant only rows whose version is non-negative are visited; no epoch comparison is
    // made.
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version,
          final IBitmap deletions,
          final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    if (value == null) {
      return;
    }
    final long match = (long) value;
    if (!this.inRange(match)) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        // The version test runs first and short-circuits, so the deletions bitmap, indexed by
        // global row, is consulted only for rows with a non-negative version.
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (this.equals(localRow, match)) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter,
          final IBitmap deletions, final int chunkBase, final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    if (value == null) {
      return;
    }
    final long match = (long) value;
    if (!this.inRange(match)) {
      return;
    }
    // This filter variant reads no version chunk; it relies on the filter rows and on the
    // deletions bitmap alone.
    final int capacity = this.getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        // The deletion test comes first, so deleted rows skip the value comparison; both checks
        // use the global row taken from the filter.
        if (!deletions.get(globalRow) && this.equals(localRow, match)) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && this.equals(localRow, match)) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
          final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    // Nulls and values that fail inRange are removed before scanning, exactly as in the
    // non-transactional set searches.
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        // Rows whose version is negative are skipped before the mapping is consulted or the value
        // read.
        if (version.readLong(chunkRow) >= 0) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (match.contains(this.readLong(localRow))) {
            result.set(chunkBase + chunkRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        if (version.readLong(chunkRow) >= 0) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (match.contains(this.readLong(localRow))) {
            result.set(chunkBase + chunkRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
          final IBitmap deletions,
          final int chunkBase,
          final int chunkLimit,
          final IRowMapping mapping,
          final int limit,
          final IBitmap result) {
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }
    int chunkRow = 0;
    if (limit == 0) {
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        // A row must have a non-negative version and be absent from deletions, whose bits use
        // global row numbers, before its value is looked up.
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (match.contains(this.readLong(localRow))) {
            result.set(globalRow);
          }
        }
      }
    } else {
      int resultSize = result.cardinality();
      for (; chunkRow < chunkLimit; chunkRow++) {
        final int globalRow = chunkBase + chunkRow;
        if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
          final int localRow = this.localRow(chunkRow, mapping);
          if (match.contains(this.readLong(localRow))) {
            result.set(globalRow);
            if (++resultSize >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter,
          final IBitmap deletions,
          final int chunkBase, final IRowMapping mapping, final int limit,
          final IBitmap result) {
    final TLongHashSet match = new TLongHashSet(values.size());
    for (final Object value : values) {
      if (value != null) {
        final long val = (long) value;
        if (this.inRange(val)) {
          match.add(val);
        }
      }
    }
    if (match.isEmpty()) {
      return;
    }
    // Bounds the filter walk so that rows belonging to later chunks remain in the iterator.
    final int capacity = this.getPhysicalSize(mapping);
    int chunkRow;
    if (limit != 0) {
      int resultSize = result.cardinality();
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        // The deleted check short-circuits the hash lookup for deleted rows.
        if (!deletions.get(globalRow) && match.contains(this.readLong(localRow))) {
          result.set(globalRow);
          if (++resultSize >= limit) {
            return;
          }
        }
      }
    } else {
      while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
        final int localRow = this.localRow(chunkRow, mapping);
        final int globalRow = filter.next();
        if (!deletions.get(globalRow) && match.contains(this.readLong(localRow))) {
          result.set(globalRow);
        }
      }
    }
  }

  @Override
  public IChunk<Long> compress(final IRowMapping mapping, final int[] arrayMapping,
          final int newChunkSize,
          final IChunkFactory<Long> defaultChunkCreator) {
    // Compression is delegated to ChunkCompressionUtil, which receives this chunk as the source
    // together with the mappings, the new size and the fallback chunk factory.
    return ChunkCompressionUtil
            .compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
  }

  /** Unsafe. */
  protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
  /** Base offset of long arrays. */
  protected static final int longArrayBase = UnsafeUtil.arrayBaseOffset(long[].class);
  /** Scale shift. */
  protected static final int longArrayShift = UnsafeUtil.arrayIndexShift(long[].class);
}
