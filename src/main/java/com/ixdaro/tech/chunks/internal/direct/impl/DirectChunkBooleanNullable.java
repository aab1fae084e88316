/*
 * Stores a nullable column of booleans in direct memory. A DirectChunkBoolean holds the values and
 * the parent class keeps the null flags. Writes clear or set the flag and then store the value.
 * read consults the flag, but readBoolean goes straight to the value chunk, so code that needs
 * null semantics checks isNull before reading raw values. Every find method walks positions of one
 * chunk, maps each to a physical row through localRow and the row mapping, and sets bits in a
 * shared result bitmap. The variants filter by version, by a removal bitmap or by an iterator of
 * tuple ids. Compression either hands out the value chunk itself or copies rows into a new chunk,
 * and serialization writes the flags followed by only the non-null values.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Nullable direct {@link IChunkBoolean chunk} of booleans.
 *
 */
public class DirectChunkBooleanNullable extends ADirectChunkNullable<Boolean>
    implements IChunkBoolean, Serializable, IChunkNullable<Boolean> {

  /** Serial version UID. */
  private static final long serialVersionUID = -8491694791436131862L;

  /**
   * Creates a {@link DirectChunkBooleanNullable}.
   *
   * @param capacity         the size of the new {@link DirectChunkBooleanNullable}.
   * @param nativeAllocator  the allocator to use to allocate native memory to store the null flags and values of that
   *                         new {@link DirectChunkBooleanNullable}
   */
  public DirectChunkBooleanNullable(final int capacity, final INativeMemoryAllocator nativeAllocator) {
    // The value chunk and the parent both receive the same capacity and allocator, so any index
    // valid for the values is also valid for the null flags.
    super(new DirectChunkBoolean(capacity, nativeAllocator), capacity, nativeAllocator);
  }

  @Override
  public boolean isDead() {
    // The answer never depends on the stored rows.
    return false;
  }

  @Override
  public Boolean read(final int index) {
    // A flagged row yields null instead of whatever boolean the value chunk still holds in that
    // slot.
    return isNull(index) ? null : readBoolean(index);
  }

  @Override
  public boolean readBoolean(final int index) {
    // Skips the null flag entirely, so a null row returns whatever boolean sits in its slot; the
    // find methods call isNull first for that reason.
    return this.underlying.readBoolean(index);
  }

  @Override
  public void write(final int index, final Object value) {
    // A null only sets the flag and leaves the stored boolean untouched. Any other non-null type
    // fails the Boolean cast with ClassCastException before anything is written.
    if (value == null) {
      markNull(index);
    } else {
      writeBoolean(index, (Boolean) value);
    }
  }

  @Override
  public void writeBoolean(final int index, final boolean v) {
    // Because the flag is cleared here, every boolean write, including fill and the deserializer,
    // turns a previously null row back into a value row.
    markNotNull(index);

    this.underlying.writeBoolean(index, v);
  }

  @Override
  public void transfer(final IWritableTable otherTable, final int otherCol, final int[] rowIdFromSourceIdToDestinationId, final int nbRows) {
    // The mapping array holds interleaved pairs of source row then destination row, and in
    // advances by two per row, so it needs at least 2 * nbRows entries. For example, with {3, 0,
    // 5, 1} and nbRows 2, row 3 goes to destination row 0 and row 5 to row 1.
    int in = 0;
    for (int i = 0; i < nbRows; ++i) {
      final int pos = rowIdFromSourceIdToDestinationId[in++];
      final int otherPos = rowIdFromSourceIdToDestinationId[in++];

      // Null rows are sent as an explicit null write, so the destination marks them null instead
      // of receiving the leftover slot value.
      if (isNull(pos)) {
        otherTable.write(otherPos, otherCol, null);
      } else {
        otherTable.writeBoolean(otherPos, otherCol, readBoolean(pos));
      }
    }
  }

  @Override
  public void copyInto(final int rowIndex, final ICellWriter dest) {
    // Null is tested first so the writer receives writeNull rather than the raw boolean kept under
    // a null row.
    if (isNull(rowIndex)) {
      dest.writeNull();
    } else {
      dest.writeBoolean(readBoolean(rowIndex));
    }
  }

  @Override
  public void writeFromCell(final int idx, final IReadableCell source) {
    // Passing null to write marks the row null, while a non-null cell goes through writeBoolean,
    // which clears the flag.
    if (source.isNull()) {
      write(idx, null);
    } else {
      writeBoolean(idx, source.readBoolean());
    }
  }

  @Override
  public void fill(final boolean value) {
    // Goes through writeBoolean for every slot up to capacity, so afterwards no row is flagged
    // null.
    for (int i = 0, s = capacity(); i < s; ++i) {
      writeBoolean(i, value);
    }
  }

  @Override
  public boolean equals(final int index, final boolean value) {
    // Compares only the raw slot and ignores the null flag, so every caller here filters null rows
    // out before calling it.
    return value == readBoolean(index);
  }

  /**
   * Sets bit chunkStartIndex + i for each of the first nbRows positions whose mapped row equals
   * value, where a null value asks for null rows. Positions whose version rules them out for epoch
   * are skipped. Position i indexes versions and the bitmap, while the physical row comes from
   * localRow.
   */
  @Override
  public void findRowsEqualTo(final Object value, long epoch, IChunkLong versions, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    int i = 0;
    // After this, the skip test epoch <= vi on a negative version is the same as ~vi <= original
    // epoch. With epoch 5, ~epoch is -6, so a version of -3 (~ gives 2) is skipped and -7 (~ gives
    // 6) is kept. Versions of zero or more are never skipped.
    epoch = ~epoch; // negated once, compared against negative versions below
    final int e = nbRows;
    // A zero globalOffset means no cap on matches; any other value caps the bitmap's total
    // cardinality, including bits set before this call.
    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);
          if (vi < 0 && epoch <= vi) {
            continue;
          }

          // The physical row from localRow is what isNull and equals read, while the bitmap is
          // indexed by the position plus chunkStartIndex.
          final int index = localRow(i, rows2tuples);

          // The flag must be tested before equals, because equals reads the raw slot, which under
          // a null row holds a leftover boolean.
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        // With a null value only flagged rows match, and the stored booleans are never read.
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      // c starts from bits already in the result, so the cap spans every chunk filling the same
      // bitmap. With 8 bits already set and globalOffset 10, the loop stops after two more
      // matches. Because the test follows the increment, one more match is still recorded even if
      // the bitmap already holds globalOffset bits.
      int c = set.cardinality();

      if (value != null) {
        final boolean v = (Boolean) value;

        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Same search as the versioned overload but with no version filter, so every one of the first
   * nbRows positions is considered.
   */
  @Override
  public void findRowsEqualTo(final Object value, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);

          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      // Counting starts at the current cardinality and stops once it reaches globalOffset, as in
      // the versioned overload.
      int c = set.cardinality();

      if (value != null) {
        final boolean v = (Boolean) value;

        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Reads tuple ids from the iterator instead of a row range and sets the tuple id itself in the
   * bitmap. An id becomes a local position by subtracting chunkStartIndex, and only positions
   * below getPhysicalSize(rows2tuples) are handled.
   */
  @Override
  public void findRowsEqualTo(final Object value, IIntIterator values, int chunkStartIndex, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final int e = getPhysicalSize(rows2tuples);

    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        int vi;
        int ti;
        // peek comes before next, so the first id past this chunk is left in the iterator and ends
        // the loop. With chunkStartIndex 100 and size 50, id 149 is handled and 150 stops the
        // scan. Any ids after that one also stay unread here.
        while (values.hasNext() && (vi = values.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          // next is called only after localRow, so the id consumed is exactly the one just peeked
          // and mapped.
          ti = values.next();
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(ti);
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (values.hasNext() && (vi = values.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = values.next();
          if (isNull(index)) {
            set.set(ti);
          }
        }
      }
    } else {
      // Cap handling matches the range overloads: count from the current cardinality, stop at
      // globalOffset.
      int c = set.cardinality();
      if (value != null) {
        final boolean v = (Boolean) value;
        int vi;
        int ti;
        while (values.hasNext() && (vi = values.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = values.next();
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(ti);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (values.hasNext() && (vi = values.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = values.next();
          if (isNull(index)) {
            set.set(ti);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Non-null members of values become Boolean atoms, kept only when inRange accepts them. A null
   * member makes null-flagged rows match as well. Version skipping works as in findRowsEqualTo.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, long epoch, IChunkLong versions, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        // A member that is not a Boolean throws ClassCastException here, before any row is
        // scanned.
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    // If the set was empty or every member was filtered out, nothing can match, so the method
    // returns and leaves the bitmap unchanged.
    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    int i = 0;
    // A negative version vi is skipped when ~vi is at most the original epoch, as in
    // findRowsEqualTo.
    epoch = ~epoch; // negated once, compared against negative versions below
    final int e = nbRows;
    if (globalOffset == 0) {
      if (!nullInSet) {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            // The null check has passed, so read returns a non-null boxed Boolean, and contains
            // compares it by value with the atoms.
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          // isNull short-circuits, so read is reached only on non-null rows and never hands null
          // to contains.
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      // The cap counts from bits already present and stops once globalOffset is reached.
      int c = set.cardinality();
      if (!nullInSet) {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
              ++c;
              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0 && epoch <= vi) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Same set search with no version filter, so all nbRows positions are considered.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (!nullInSet) {
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (!nullInSet) {
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
              ++c;
              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Set search driven by tuple ids. It uses the same peek-then-next protocol and getPhysicalSize
   * bound as the iterator variant of findRowsEqualTo, and it sets each matching tuple id directly.
   */
  @Override
  public void findRowsInSet(final Set<Object> values, IIntIterator tupleIds, int chunkStartIndex, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    final int e = getPhysicalSize(rows2tuples);
    if (globalOffset == 0) {
      if (!nullInSet) {
        int vi;
        int ti;
        // An id whose local position reaches the physical size belongs to a later chunk, so it
        // stays unread in the iterator.
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {

          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(ti);
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {

          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(ti);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (!nullInSet) {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {

          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(ti);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {

          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(ti);
            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Any position with a negative version is skipped whatever its value, so only versions of zero
   * or more are scanned. Matching and the cap otherwise follow findRowsEqualTo.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, IChunkLong versions, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);
          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      int c = set.cardinality();

      if (value != null) {
        final boolean v = (Boolean) value;

        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(i + chunkStartIndex);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Adds a second skip rule: the position is also dropped when removals holds its tuple index,
   * chunkStartIndex + i, which is the same bit set on a match.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, IChunkLong versions, IBitmap removals, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          // versions is read by local position and removals by tuple index. The version test comes
          // first, so removals is consulted only for non-negative versions.
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(tupleIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0L || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(tupleIndex);
          }
        }
      }
    } else {
      int c = set.cardinality();

      if (value != null) {
        final boolean v = (Boolean) value;

        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(tupleIndex);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index)) {
            set.set(tupleIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * This variant has no version chunk, so only removals filters, tested against the tuple id taken
   * from the iterator.
   */
  @Override
  public void findRowsInTransactionEqualTo(final Object value, IIntIterator tupleIds, IBitmap removals, int chunkStartIndex, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final int e = getPhysicalSize(rows2tuples);

    if (globalOffset == 0) {
      if (value != null) {
        final boolean v = (Boolean) value;
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          // The removal test follows next, so a removed id is still consumed. It adds no bit and
          // does not count towards globalOffset.
          if (removals.get(ti)) {
            continue;
          }
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(ti);
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (isNull(index)) {
            set.set(ti);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (value != null) {
        final boolean v = (Boolean) value;
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (!isNull(index)) {
            if (equals(index, v)) {
              set.set(ti);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (isNull(index)) {
            set.set(ti);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Skips negative versions as findRowsInTransactionEqualTo does, and builds atoms and nullInSet
   * as findRowsInSet does.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, IChunkLong versions, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (!nullInSet) {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (!nullInSet) {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(i + chunkStartIndex);
              ++c;
              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final long vi = versions.readLong(i);

          if (vi < 0) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(i + chunkStartIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Combines set matching with both skip rules: a negative version, or a removals bit at the tuple
   * index.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, IChunkLong versions, IBitmap removals, int chunkStartIndex, int nbRows, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    int i = 0;
    final int e = nbRows;
    if (globalOffset == 0) {
      if (!nullInSet) {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(tupleIndex);
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(tupleIndex);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (!nullInSet) {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(tupleIndex);
              ++c;
              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        for (; i < e; ++i) {
          final int tupleIndex = i + chunkStartIndex;
          if (versions.readLong(i) < 0 || removals.get(tupleIndex)) {
            continue;
          }

          final int index = localRow(i, rows2tuples);
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(tupleIndex);

            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Set variant driven by tuple ids and filtered only by removals, using the same peek-then-next
   * bound as the other iterator methods.
   */
  @Override
  public void findRowsInTransactionInSet(final Set<Object> values, IIntIterator tupleIds, IBitmap removals, int chunkStartIndex, IRowMapping rows2tuples, int globalOffset, IBitmap set) {
    final HashSet<Boolean> atoms = new HashSet<>(values.size());
    boolean nullInSet = false;

    for (final Object o : values) {
      if (o != null) {
        final boolean b = (Boolean) o;
        if (inRange(b)) {
          atoms.add(b);
        }
      } else {
        nullInSet = true;
      }
    }

    if (atoms.isEmpty() && !nullInSet) {
      return;
    }

    final int e = getPhysicalSize(rows2tuples);
    if (globalOffset == 0) {
      if (!nullInSet) {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(ti);
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(ti);
          }
        }
      }
    } else {
      int c = set.cardinality();
      if (!nullInSet) {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (!isNull(index)) {
            if (atoms.contains(read(index))) {
              set.set(ti);

              ++c;

              if (c >= globalOffset) {
                break;
              }
            }
          }
        }
      } else {
        int vi;
        int ti;
        while (tupleIds.hasNext() && (vi = tupleIds.peek() - chunkStartIndex) < e) {
          final int index = localRow(vi, rows2tuples);

          ti = tupleIds.next();
          if (removals.get(ti)) {
            continue;
          }
          if (isNull(index) || atoms.contains(read(index))) {
            set.set(ti);
            ++c;

            if (c >= globalOffset) {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * All work is done by the shared boolean compression helper, which receives this nullable chunk
   * along with both mappings, the new size and the factory.
   */
  @Override
  public IChunk<Boolean> compress(IRowMapping mapping, int[] rowMapping, int newSize, IChunkFactory<Boolean> creator) {
    return ChunkCompressionUtil.compressChunkBoolean(this, mapping, rowMapping, newSize, creator);
  }

  /**
   * The result carries no null flags, so rows that were null here hold whatever boolean their slot
   * contains.
   */
  @Override
  public IChunk<Boolean> compressAsNotNullable(IRowMapping mapping, int[] rowMapping, int newSize, IChunkFactory<Boolean> creator) {
    // With the identity mapping the value chunk itself is returned, so the result shares storage
    // with this chunk and writes through this chunk show up in it.
    if (mapping == IdentityRowMapping.INSTANCE) {
      return this.underlying;
    }
    // This factory keeps the caller's allocator, transient flag and allocation settings but
    // allocates through allocateChunkBoolean with a fixed false argument.
    final IChunkFactory<Boolean> notNullCreator = new ChunkFactory<>(creator.getChunkAllocator(),
        creator.isTransient(),
        creator.getAllocationSettings(),
        (allocator, settings, size) -> allocator.allocateChunkBoolean(size, false));

    final IChunk<Boolean> newChunk = notNullCreator.createChunk(newSize);
    // rowMapping is passed with half its length as the row count, matching the two-ints-per-row
    // layout that transfer above reads.
    Chunks.bind(this, newChunk).transfer(rowMapping, rowMapping.length / 2);
    // The compacted chunk is returned wrapped together with mapping in a SparseChunk.
    return new SparseChunk<>(newChunk, mapping);
  }

  /**
   * Serialization.
   */
  Object writeReplace() throws ObjectStreamException {
    // Java serialization writes a Serializer in place of this chunk. On read, readResolve on that
    // Serializer returns the rebuilt chunk.
    return new Serializer(this);
  }

  /**
   * Serialization class.
   */
  private static class Serializer implements Externalizable {
    /**
     * Holds the chunk being written, or the chunk rebuilt by readExternal and handed back by
     * readResolve.
     */
    @SuppressWarnings("hiding")
    DirectChunkBooleanNullable chunk;

    /**
     * Externalizable needs a public no-argument constructor; readExternal then fills chunk.
     */
    public Serializer() {}

    @SuppressWarnings("hiding")
    Serializer(final DirectChunkBooleanNullable chunk) {
      this.chunk = chunk;
    }

    Object readResolve() throws ObjectStreamException {
      return this.chunk;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
      final DirectChunkBooleanNullable chunk = this.chunk;
      // Stream layout is the capacity as an int, then the flags, then one boolean per non-null row
      // in index order. Null rows add no value, so capacity 4 with rows 1 and 3 null writes two
      // booleans.
      final int length = chunk.capacity();
      out.writeInt(length);

      // Flags go before values so the reader can tell which rows have a value waiting in the
      // stream.
      chunk.writeFlags(out);

      for (int i = 0; i < length; ++i) {
        if (!chunk.isNull(i)) {
          out.writeBoolean(chunk.readBoolean(i));
        }
      }
    }

    @Override
    public void readExternal(final ObjectInput in)
        throws IOException, ClassNotFoundException {
      final int length = in.readInt();

      // The rebuilt chunk takes its native memory from the allocator reachable through
      // Chunks.allocator(), whatever allocator the written chunk used.
      final DirectChunkBooleanNullable chunk = new DirectChunkBooleanNullable(length,
          Chunks.allocator().getNativeMemoryAllocator());

      // Flags must be restored before the loop, because isNull decides which rows consume a
      // boolean. Reading values first would misalign every later read.
      chunk.readFlags(in);

      for (int i = 0; i < length; ++i) {
        if (!chunk.isNull(i)) {
          // Null rows read nothing and keep whatever the freshly allocated slot holds.
          chunk.writeBoolean(i, in.readBoolean());
        }
      }

      // The field is assigned only after flags and values are fully read, so readResolve sees a
      // complete chunk.
      this.chunk = chunk;
    }

  }
}
