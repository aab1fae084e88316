/*
 * Stores a nullable float column chunk: the inherited float buffer holds the values, and a
 * parallel LongBuffer holds one flag bit per row, set when the row holds a value and clear when it
 * is null. Every write path keeps the two in step. Non-null writes set the bit before delegating
 * to the parent, and a null write clears the bit without touching the float slot, so readers must
 * check isNull before trusting a float. The query methods scan a row range or an iterator of
 * global rows, translate each position through the row mapping, optionally filter by a version
 * chunk and a deleted-row bitmap, and set matching global rows in the destination bitmap, stopping
 * early once a non-zero limit is reached. Lifecycle methods free the flag buffer together with or
 * apart from the value buffer, and serialization goes through a proxy that writes the capacity,
 * the flags, then only the non-null values.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.index.Bits;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * {@link IChunk} storing float values in buffers, with a bit set to track the null values
 */
public class BufferChunkFloatNullable extends BufferChunkFloat
    implements IArrayNullable, IChunkNullable<Float> {

  /** {@link LongBuffer} of flags: a bit is set when a non-null value is written at its row */

  protected LongBuffer nulls;

  /** Creates a new blank {@link BufferChunkFloatNullable} */
  public BufferChunkFloatNullable() {
    // Leaves the flag buffer unset, so nulls must be assigned, as readFlags does, before any read,
    // write or query touches a row.
    super();
  }

  /**
   * Creates a {@link BufferChunkFloatNullable} with specified size and buffer allocator
   *
   * @param size size of the underlying buffer
   * @param allocator allocator used to create the buffer
   */
  public BufferChunkFloatNullable(int size, IBufferAllocator allocator) {
    super(size, allocator);
    // Allocates the flag words through the same allocator as the value buffer, using the word
    // count Bits.longWordCount gives for size rows.
    nulls = allocator.allocateLongBuffer(Bits.longWordCount(size));
  }

  @Override
  public boolean isNull(int idx) {
    // A clear bit means null, so a row whose bit was never set, or was cleared by write(idx, null)
    // or reset, reads as null whatever float its slot holds.
    return 0 == Buffers.readBit(nulls, idx);
  }

  @Override
  public Float read(int idx) {
    // The null check comes first, so a float left behind in a cleared row is never returned as a
    // value.
    if (isNull(idx)) {
      return null;
    } else {
      return super.readFloat(idx);
    }
  }

  @Override
  public double readDouble(int idx) {
    // Unlike read, no null check is made: a null row yields the float still in its slot, widened
    // to double, so callers must test isNull first.
    return readFloat(idx);
  }

  @Override
  public void write(int idx, Object value) {
    // A null only clears the flag; the float slot keeps its previous value, and addFloat on that
    // row later would add onto it.
    if (null == value) {
      Buffers.writeBit(nulls, idx, 0);
    } else {
      // The (float) cast on an Object unboxes through Float, so a different boxed type such as an
      // Integer throws ClassCastException rather than being converted.
      writeFloat(idx, (float) value);
    }
  }

  @Override
  public void writeInt(int idx, int value) {
    // The int is widened to float, which loses precision above 2^24: 16777217 is stored as
    // 16777216.
    writeFloat(idx, value);
  }

  @Override
  public void writeLong(int idx, long value) {
    // Same widening as writeInt; a long such as 2^40 + 1 is rounded to the nearest float.
    writeFloat(idx, value);
  }

  @Override
  public void writeFloat(int idx, float value) {
    // Every non-null write path in this class funnels through here, including write(Object),
    // writeInt, writeLong, writeFromCell and readExternal, so setting the bit here is what keeps
    // flags and values consistent.
    Buffers.writeBit(nulls, idx, 1);
    super.writeFloat(idx, value);
  }

  @Override
  public void addFloat(int idx, float addedValue) {
    // Adding to a row that was null makes it non-null, and the sum starts from whatever float its
    // slot holds.
    Buffers.writeBit(nulls, idx, 1);
    super.addFloat(idx, addedValue);
  }

  @Override
  public void transfer(
      IWritableTable destination, int destinationColumn, int[] rowsMapping, int nbRows) {
    // rowsMapping is a flat array of (source, destination) pairs, so it must hold at least 2 *
    // nbRows entries, and j walks it two at a time. For example, {3, 0, 7, 1} with nbRows 2 copies
    // row 3 to destination row 0 and row 7 to row 1.
    int j = 0;
    for (int i = 0; i < nbRows; i++) {
      int from = rowsMapping[j++];
      int to = rowsMapping[j++];
      // Null source rows are written as an explicit null, so the destination records the null
      // instead of receiving the float left in the slot.
      if (isNull(from)) {
        destination.write(to, destinationColumn, null);
      } else {
        destination.writeFloat(to, destinationColumn, readFloat(from));
      }
    }
  }

  @Override
  public void copyInto(int idx, ICellWriter cell) {
    // Mirrors read: null rows become writeNull on the cell, and other rows pass the primitive
    // float without boxing.
    if (isNull(idx)) {
      cell.writeNull();
    } else {
      cell.writeFloat(readFloat(idx));
    }
  }

  @Override
  public void writeFromCell(int idx, IReadableCell cell) {
    // Routes through write and writeFloat so the flag bit is kept in step with the value.
    if (cell.isNull()) {
      write(idx, null);
    } else {
      writeFloat(idx, cell.readFloat());
    }
  }

  @Override
  public Runnable destroy() {
    // Combines the parent's cleaner with the flag-buffer deallocator from destroyNullFlags, so one
    // Runnable releases both.
    return ActiveCollector.merge(super.destroy(), destroyNullFlags());
  }

  @Override
  public void reset() {
    super.reset();
    // Zeroing the flags after the parent reset leaves every row null, whatever the parent wrote
    // into the value slots.
    Buffers.zeroize(nulls);
  }

  @Override
  protected long getOnHeapMemoryUsed() {
    long footprint = super.getOnHeapMemoryUsed();
    footprint += 8L; // reference to the null flags buffer
    footprint += 16L;
    // A heap-backed flag buffer counts 8 bytes per long of capacity, so 2 words add 16 bytes. A
    // direct buffer is counted off-heap instead, so no byte is counted twice.
    if (!nulls.isDirect()) {
      footprint += 8L * nulls.capacity();
    }
    return footprint;
  }

  @Override
  protected long getOffHeapMemoryUsed() {
    // Adds the direct flag buffer's allocated size to the parent's off-heap figure; a heap flag
    // buffer is already counted in getOnHeapMemoryUsed.
    return nulls.isDirect()
        ? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(nulls)
        : super.getOffHeapMemoryUsed();
  }

  @Override
  public void fill(float floatPrimitive) {
    super.fill(floatPrimitive);
    // Sets every flag, so all rows read as the filled value, including rows that were null before.
    Buffers.oneize(nulls);
  }

  /*
   * QUERY EVALUATION
   */

  @Override
  public void findRowsEqualTo(
      Object value,
      long epoch,
      IChunkLong version,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Scans local rows 0 to end - 1, where end is a row count relative to this chunk, and reports
    // matches as global rows start + j. The version is read at the local index j while the value
    // is read at localRow(j, mapping). A null value matches null rows; a non-null value matches
    // non-null rows that pass the inherited equals.
    int j = 0;
    // The visibility test keeps rows with a non-negative version, and keeps a negative version v
    // only when ~epoch > v. Since ~ reverses order, that holds when ~v > epoch. With epoch 5
    // (~epoch = -6), version -8 (~7) passes, while -6 (~5) and -4 (~3) are skipped.
    final long negatedEpoch = ~epoch;
    // A limit of 0 means unbounded. The limited branches repeat each loop with a counter, so the
    // unbounded path pays no per-hit check.
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        // Cast once outside the loop; a non-Float value throws ClassCastException before any row
        // is scanned.
        float castedValue = (float) value;
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || (negatedEpoch > oldVersion)) {
            final int offset = localRow(j, mapping);
            // The null check guards equals, so a leftover float in a null row cannot match.
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || (negatedEpoch > oldVersion)) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      }
    } else {
      // The limit counts bits already in dst, not just hits from this chunk: with 3 bits present
      // and limit 5, two more rows are set and the scan stops. Because the check follows the set,
      // a dst already at or over the limit still gains one row.
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || negatedEpoch > oldVersion) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || negatedEpoch > oldVersion) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  /**
   * Same matching as the versioned overload but without any visibility filter: every local row 0
   * to end - 1 is considered and reported as start + j.
   */
  @Override
  public void findRowsEqualTo(
      Object value, int start, int end, IRowMapping mapping, int limit, IBitmap dst) {
    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          final int offset = localRow(j, mapping);
          if (!isNull(offset) && equals(offset, castedValue)) {
            dst.set(start + j);
          }
          ++j;
        }
      } else {
        while (j < end) {
          final int offset = localRow(j, mapping);
          if (isNull(offset)) {
            dst.set(start + j);
          }
          ++j;
        }
      }
    } else {
      // As in the versioned overload, prior dst bits count toward the limit.
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          final int offset = localRow(j, mapping);
          if (!isNull(offset) && equals(offset, castedValue)) {
            dst.set(start + j);
            if (++added >= limit) {
              break;
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          final int offset = localRow(j, mapping);
          if (isNull(offset)) {
            dst.set(start + j);
            if (++added >= limit) {
              break;
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsEqualTo(
      Object value, IIntIterator iterator, int start, IRowMapping mapping, int limit, IBitmap dst) {
    // Visits only the global rows the iterator yields, and stops at the first one whose local
    // index peek() - start reaches the physical size given by the mapping, leaving that row
    // unconsumed.
    int j;
    final int length = getPhysicalSize(mapping);
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        float castedValue = (float) value;
        // peek is read before next so the out-of-range row stays in the iterator. offset is taken
        // from the local index before j is overwritten with the global row that next returns, and
        // that global row is what dst.set receives.
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!isNull(offset) && equals(offset, castedValue)) {
            dst.set(j);
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (isNull(offset)) {
            dst.set(j);
          }
        }
      }
    } else {
      // Here the loops return instead of breaking; nothing follows them, so the effect is the
      // same.
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!isNull(offset) && equals(offset, castedValue)) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (isNull(offset)) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInSet(
      Set<Object> set,
      long epoch,
      IChunkLong version,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Builds a primitive TFloatHashSet from the candidate values and notes null separately, then
    // scans like the versioned findRowsEqualTo. A row matches when its float is in the set or, if
    // null was a candidate, when the row is null.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    // Each non-null candidate must be a Float or the cast throws; values for which inRange is
    // false are dropped before any row is read.
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    // With no value left and no null candidate nothing can match, so dst is left unchanged and the
    // version chunk is never read.
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    int j = 0;
    final long negatedEpoch = ~epoch;
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || (negatedEpoch > oldVersion)) {
            final int offset = localRow(j, mapping);
            // Without a null candidate, the isNull check keeps leftover floats in null rows from
            // matching the set.
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || (negatedEpoch > oldVersion)) {
            final int offset = localRow(j, mapping);
            // With a null candidate, short-circuit evaluation reads the float only for non-null
            // rows, and null rows match directly.
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      }
    } else {
      // Prior dst bits count toward the limit here, as in findRowsEqualTo.
      int added = dst.cardinality();
      if (!containsNull) {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || negatedEpoch > oldVersion) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 || negatedEpoch > oldVersion) {
            final int offset = localRow(j, mapping);
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInSet(
      Set<Object> set, int start, int end, IRowMapping mapping, int limit, IBitmap dst) {
    // Unversioned variant: same set building and early return, then every local row 0 to end - 1
    // is tested and reported as start + j.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!this.inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    // end is used as the count of local rows to scan, not as a global bound.
    final int length = end;

    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (j < length) {
          final int offset = localRow(j, mapping);
          if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(start + j);
          }
          ++j;
        }
      } else {
        while (j < length) {
          final int offset = localRow(j, mapping);
          if (isNull(offset) || valueSet.contains(readFloat(offset))) {
            dst.set(start + j);
          }
          ++j;
        }
      }
    } else {
      int added = dst.cardinality();
      if (!containsNull) {
        while (j < length) {
          final int offset = localRow(j, mapping);
          if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(start + j);
            if (++added >= limit) {
              break;
            }
          }
          ++j;
        }
      } else {
        while (j < length) {
          final int offset = localRow(j, mapping);
          if (isNull(offset) || valueSet.contains(readFloat(offset))) {
            dst.set(start + j);
            if (++added >= limit) {
              break;
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInSet(
      Set<Object> set, IIntIterator iterator, int start, IRowMapping mapping, int limit, IBitmap dst) {
    // Iterator variant of the set search, with the same stopping rule as the iterator
    // findRowsEqualTo: the first row whose local index reaches the physical size stays in the
    // iterator.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!this.inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    int j;
    final int length = getPhysicalSize(mapping);
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          // offset comes from the local index before next() replaces j with the global row passed
          // to dst.
          j = iterator.next();
          if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(j);
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (isNull(offset) || valueSet.contains(readFloat(offset))) {
            dst.set(j);
          }
        }
      }
    } else {
      int added = dst.cardinality();
      if (!containsNull) {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (isNull(offset) || valueSet.contains(readFloat(offset))) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IChunkLong version,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Only rows with a non-negative version are considered, and there is no epoch test, so every
    // negative version is skipped.
    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          long oldVersion = version.readLong(j);
          // Unlike findRowsEqualTo, a negative version never passes, whatever its complement.
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      }
    } else {
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IChunkLong version,
      IBitmap deletedRows,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Adds a deleted-row filter to the previous overload: a row is considered only when its
    // version is non-negative and its global row start + j is not set in deletedRows.
    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          // The global row is computed once and used both to probe deletedRows and to set dst,
          // while version and localRow use the local index.
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(globalRow);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(globalRow);
            }
          }
          ++j;
        }
      }
    } else {
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && equals(offset, castedValue)) {
              dst.set(globalRow);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (isNull(offset)) {
              dst.set(globalRow);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionEqualTo(
      Object value,
      IIntIterator iterator,
      IBitmap deletedRows,
      int start,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    int j;
    // This iterator form has no version chunk: each iterated global row not in deletedRows is
    // tested, with the same peek-before-next stopping rule.
    final int length = getPhysicalSize(mapping);
    if (limit == 0) {
      // No need to take the limit into account
      if (value != null) {
        float castedValue = (float) value;
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          // deletedRows is probed with the global row j returned by next(), while the value is
          // read at the offset computed from the local index.
          if (!deletedRows.get(j) && !isNull(offset) && equals(offset, castedValue)) {
            dst.set(j);
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && isNull(offset)) {
            dst.set(j);
          }
        }
      }
    } else {
      int added = dst.cardinality();
      if (value != null) {
        float castedValue = (float) value;
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && !isNull(offset) && equals(offset, castedValue)) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && isNull(offset)) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> set,
      IChunkLong version,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Set form of the non-negative-version search: set building and early return as in
    // findRowsInSet, then only rows with a non-negative version are tested.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
            }
          }
          ++j;
        }
      }
    } else {
      int added = dst.cardinality();
      if (!containsNull) {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0) {
            final int offset = localRow(j, mapping);
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(start + j);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> set,
      IChunkLong version,
      IBitmap deletedRows,
      int start,
      int end,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Combines the set test with both the non-negative version rule and the deletedRows filter on
    // the global row.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    int j = 0;
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          // Both conditions are evaluated before localRow, so mapped lookups happen only for rows
          // that pass the version and deletion filters.
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(globalRow);
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(globalRow);
            }
          }
          ++j;
        }
      }
    } else {
      int added = dst.cardinality();
      if (!containsNull) {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (!isNull(offset) && valueSet.contains(readFloat(offset))) {
              dst.set(globalRow);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      } else {
        while (j < end) {
          int globalRow = start + j;
          long oldVersion = version.readLong(j);
          if (oldVersion >= 0 && !deletedRows.get(globalRow)) {
            final int offset = localRow(j, mapping);
            if (isNull(offset) || valueSet.contains(readFloat(offset))) {
              dst.set(globalRow);
              if (++added >= limit) {
                break;
              }
            }
          }
          ++j;
        }
      }
    }
  }

  @Override
  public void findRowsInTransactionInSet(
      Set<Object> set,
      IIntIterator iterator,
      IBitmap deletedRows,
      int start,
      IRowMapping mapping,
      int limit,
      IBitmap dst) {
    // Applies the iterator, deleted-row and set filters together; no version chunk is consulted.
    TFloatHashSet valueSet = new TFloatHashSet(set.size());
    boolean containsNull = false;
    for (Object value : set) {
      if (value != null) {
        float primitiveValue = (float) value;
        if (!inRange(primitiveValue)) {
          continue;
        }
        valueSet.add(primitiveValue);
      } else {
        containsNull = true;
      }
    }
    if (valueSet.isEmpty() && !containsNull) {
      return;
    }
    int j;
    final int length = getPhysicalSize(mapping);
    if (limit == 0) {
      // No need to take the limit into account
      if (!containsNull) {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && !isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(j);
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          // The parentheses make the deleted test apply to both the null alternative and the set
          // alternative.
          if (!deletedRows.get(j) && (isNull(offset) || valueSet.contains(readFloat(offset)))) {
            dst.set(j);
          }
        }
      }
    } else {
      int added = dst.cardinality();
      if (!containsNull) {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && !isNull(offset) && valueSet.contains(readFloat(offset))) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      } else {
        while (iterator.hasNext() && (j = iterator.peek() - start) < length) {
          final int offset = localRow(j, mapping);
          j = iterator.next();
          if (!deletedRows.get(j) && (isNull(offset) || valueSet.contains(readFloat(offset)))) {
            dst.set(j);
            if (++added >= limit) {
              return;
            }
          }
        }
      }
    }
  }

  /*
   * CHUNK LIFECYCLE
   */

  @Override
  public Runnable replaceBy(IChunk<?> newChunk) {
    // Replacing a chunk by itself frees nothing, since destroy would release buffers the same
    // object still uses.
    if (newChunk == this) {
      return ActiveCollector.EMPTY_CLEANER;
    }
    // A plain non-nullable BufferChunkFloat sharing this value buffer (checked by the assertion
    // when assertions are enabled) keeps the values, so only the flags are released. Any other
    // replacement releases everything through destroy.
    if ((newChunk instanceof BufferChunkFloat) && !(newChunk instanceof BufferChunkFloatNullable)) {
      assert (((BufferChunkFloat) newChunk).buffer == buffer);
      return destroyNullFlags();
    } else {
      return destroy();
    }
  }

  @Override
  public IChunk<Float> compress(
      IRowMapping sparseMapping,
      int[] arrayMapping,
      int compressedSize,
      IChunkFactory<Float> chunkFactory) {
    // Delegates to ChunkCompressionUtil.compressChunkFloat with this chunk, both mappings, the
    // target size and the caller's factory.
    return ChunkCompressionUtil.compressChunkFloat(
        this, sparseMapping, arrayMapping, compressedSize, chunkFactory);
  }

  @Override
  public IChunk<Float> compressAsNotNullable(
      IRowMapping sparseMapping,
      int[] arrayMapping,
      int compressedSize,
      IChunkFactory<Float> chunkFactory) {
    // With the identity mapping no row moves, so a non-nullable chunk is built over the same value
    // buffer and the flags are not carried over; this chunk and the result then share that buffer.
    if (sparseMapping == IdentityRowMapping.INSTANCE) {
      return new BufferChunkFloat(buffer);
    }
    // The wrapper factory keeps the caller's chunk allocator, transient flag and allocation
    // settings, and only swaps the creator, which allocates float chunks with
    // allocateChunkFloat(size, false).
    IChunkFactory<Float> nonNullableFactory =
        new ChunkFactory<>(
            chunkFactory.getChunkAllocator(),
            chunkFactory.isTransient(),
            chunkFactory.getAllocationSettings(),
            (allocator, settings, size) -> allocator.allocateChunkFloat(size, false));
    IChunk<Float> nonNullableCompressedChunk = nonNullableFactory.createChunk(compressedSize);
    // arrayMapping holds (source, destination) pairs like transfer's rowsMapping, so its length
    // halved is the pair count; 6 entries move 3 rows.
    Chunks.bind(this, nonNullableCompressedChunk).transfer(arrayMapping, arrayMapping.length / 2);
    // The compact chunk holds only the mapped rows, and SparseChunk pairs it with sparseMapping
    // for row translation.
    return new SparseChunk<>(nonNullableCompressedChunk, sparseMapping);
  }

  @Override
  public Runnable destroyNullFlags() {
    // Wraps only the flag buffer, so running the result leaves the value buffer in place;
    // replaceBy relies on this when the values stay with another chunk.
    return new BufferChunkAllocator.BufferDeallocator(nulls);
  }

  protected void readFlags(ObjectInput in) throws IOException {
    // Replaces the flag buffer reference outright; in readExternal the buffer the constructor
    // allocated is not reused.
    nulls = Buffers.readExternalLong(in);
  }

  protected void writeFlags(ObjectOutput out) throws IOException {
    // Must stay symmetric with readFlags, since readExternal reads the flags right after the
    // length and before the values.
    Buffers.writeExternal(nulls, out);
  }

  /**
   * Translates current object into a {@link Serializer}
   *
   * @return the {@link Serializer}
   * @throws ObjectStreamException
   */
  Object writeReplace() throws ObjectStreamException {
    // Java serialization writes the Serializer proxy in place of this chunk, so the buffers
    // themselves are never serialized as fields.
    return new Serializer(this);
  }

  /** Serialization proxy for {@link BufferChunkFloatNullable}. */
  private static class Serializer implements Externalizable {

    /** Chunk to serialize, or the deserialized chunk */
    BufferChunkFloatNullable chunk;

    /** Creates a {@link Serializer} to be deserialized. */
    public Serializer() {}

    /**
     * Creates a {@link Serializer} to be serialized from given {@link BufferChunkFloatNullable}.
     *
     * @param chunk the {@link BufferChunkFloatNullable}
     */
    Serializer(BufferChunkFloatNullable chunk) {
      this.chunk = chunk;
    }

    /**
     * Translates current object into the wrapped chunk
     *
     * @return the chunk
     * @throws ObjectStreamException
     */
    Object readResolve() throws ObjectStreamException {
      // Deserialization hands the rebuilt chunk, not the proxy, to whoever reads the stream.
      return chunk;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
      BufferChunkFloatNullable chunk = this.chunk;
      // The stream layout is the int capacity, the flag words, then one float per non-null row in
      // ascending order. For example, capacity 4 with rows 1 and 3 non-null writes 4, the flags
      // and two floats.
      int length = chunk.capacity();
      out.writeInt(length);
      chunk.writeFlags(out);
      for (int i = 0; i < length; ++i) {
        // Null rows contribute no bytes, so readExternal must decide from the flags alone how many
        // floats follow.
        if (!chunk.isNull(i)) {
          out.writeFloat(chunk.readFloat(i));
        }
      }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      int length = in.readInt();
      // The rebuilt chunk uses the transient allocator's buffer allocator, whatever allocator the
      // serialized chunk used.
      BufferChunkFloatNullable chunk =
          new BufferChunkFloatNullable(length, Chunks.transientAllocator().getBufferAllocator());
      // Flags must be loaded before the loop because isNull decides which rows consume a float;
      // reading them later would misalign the stream.
      chunk.readFlags(in);
      for (int i = 0; i < length; ++i) {
        if (!chunk.isNull(i)) {
          // writeFloat sets a flag that is already set and stores the value at the same row it was
          // written from.
          chunk.writeFloat(i, in.readFloat());
        }
      }
      // Assigned only once the stream has been fully consumed, so readResolve returns a complete
      // chunk.
      this.chunk = chunk;
    }
  }
}
