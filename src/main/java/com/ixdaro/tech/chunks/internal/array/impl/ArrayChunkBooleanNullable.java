/*
 * A boolean column chunk that can also hold null. It keeps the parent's boolean array and adds a
 * parallel array of long words of null flags, handled through the ArrayChunkNullable helpers.
 * Writes of a real boolean clear a row's flag, and write(null) stores false and sets it; reads and
 * copies check the flag before the value. The finder methods scan rows, skip rows by version and
 * by a deleted bitmap where asked, and set matching global row numbers in a result bitmap.
 * Serialization goes through a private Externalizable proxy, and compression either delegates or
 * rebuilds the values as a non-nullable dense chunk.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.HashSet;
import java.util.Set;

/**
 * Each row has a value slot in the parent's data and a null flag in nullable. A row counts as null
 * only by its flag, so the value slot of a null row is never read as a value.
 */
public class ArrayChunkBooleanNullable extends ArrayChunkBoolean implements IArrayNullable, IChunkNullable<Boolean> {
   private static final long serialVersionUID = -812673566351370443L;

   /**
    * Null-flag words, sized from the same capacity as the data by
    * ArrayChunkNullable.createNullable and changed only through that class's helpers. Its length
    * sets both the memory estimate and how many longs the serialized form holds.
    */
   private final long[] nullable;

   /**
    * The parent allocates the value array first, then the flag words are created for the same row
    * count, so both arrays cover the same rows.
    */
   public ArrayChunkBooleanNullable(int size) {
      super(size);
      this.nullable = ArrayChunkNullable.createNullable(size);
   }

   /**
    * Always false: this chunk never reports itself dead.
    */
   public boolean isDead() {
      return false;
   }

   /** {@inheritDoc} */
   @Override
   public Boolean read(int row) {
      // The flag is checked first, so a null row returns null and not the false held in its value
      // slot.
      if (isNull(row)) {
         return null;
      }
      return super.readBoolean(row);
   }

   /** {@inheritDoc} */
   @Override
   public void writeBoolean(int row, boolean value) {
      // The value is stored before the flag is cleared. Every path that puts a real boolean in
      // through this method therefore also marks the row non-null.
      super.writeBoolean(row, value);
      ArrayChunkNullable.setNotNull(this.nullable, row);
   }

   /** {@inheritDoc} */
   @Override
   public void write(int row, Object value) {
      // A null is stored as false plus a set flag, so the value slot always holds a defined
      // boolean. That stored false is what compressAsNotNullable exposes for null rows on its
      // identity path.
      if (value == null) {
         super.writeBoolean(row, false);
         ArrayChunkNullable.setNull(this.nullable, row);
      } else {
         super.write(row, value);
      }
   }

   @Override
   public void reset() {
      // The parent resets the values, then the flag words are reset through the helper, so both
      // arrays change together.
      super.reset();
      ArrayChunkNullable.clear(this.nullable);
   }

   @Override
   public boolean isNull(int row) {
      return ArrayChunkNullable.isNull(this.nullable, row);
   }

   @Override
   public void transfer(IWritableTable destination,
                        int destinationColumn,
                        int[] rowsMapping,
                        int numRows) {
      // The parent copies the stored booleans first, including the false held by null rows. The
      // loop then goes back over the same pairs and overwrites null sources with null, so the
      // order of these two steps matters.
      super.transfer(destination, destinationColumn, rowsMapping, numRows);

      // rowsMapping holds flat (source, destination) pairs, so numRows pairs take 2*numRows
      // entries. For example, {3,0,7,1} with numRows 2 copies row 3 to 0 and row 7 to 1, and
      // writes null at 1 if row 7 is null.
      for (int i = 0, j = 0; i < numRows; i++) {
         final int from = rowsMapping[j++];
         final int to = rowsMapping[j++];
         if (isNull(from)) {
            destination.write(to, destinationColumn, null);
         }
      }
   }

   @Override
   public void fill(boolean value) {
      // Filling gives every row a real value, so all flags are cleared after the fill. Without
      // that, rows that were null would still read as null.
      super.fill(value);
      ArrayChunkNullable.setAllNotNull(this.nullable);
   }

   @Override
   public void copyInto(int row, ICellWriter cell) {
      // A null row writes null to the cell and never reaches readBoolean. Non-null rows write
      // their primitive value.
      if (isNull(row)) {
         cell.writeNull();
      } else {
         cell.writeBoolean(readBoolean(row));
      }
   }

   @Override
   public void writeFromCell(int row, IReadableCell cell) {
      // A null cell goes through write(row, null) so that false and the null flag are set
      // together. Other cells go through writeBoolean, which clears the flag.
      if (cell.isNull()) {
         write(row, null);
      } else {
         writeBoolean(row, cell.readBoolean());
      }
   }

   @Override
   protected long getOnHeapMemoryUsed() {
      // Adds the flag array's cost to the parent's estimate: 8 for the reference, 16 for the
      // header, 8 for the length and 8 per long word. For example, 4 flag words add 8+16+8+32 = 64
      // bytes.
      return
            super.getOnHeapMemoryUsed() +
                  8L + // reference
                  16L + // header
                  8L + // length
                  8L * this.nullable.length;
   }

   // SERIALIZATION

   protected void readFlags(DataInput in) throws IOException {
      // Fills the existing flag array with one long per word, in array order. The array must
      // already be sized by the constructor for the same capacity that was written, or the words
      // will not line up with the stream.
      for (int i = 0; i < this.nullable.length; i++) {
         this.nullable[i] = in.readLong();
      }
   }

   protected void writeFlags(DataOutput out) throws IOException {
      // Writes every flag word in array order, the exact layout readFlags expects.
      for (int i = 0; i < this.nullable.length; i++) {
         out.writeLong(this.nullable[i]);
      }
   }

   /**
    * Java serialization calls this and writes the Serializer proxy in place of the chunk, so the
    * chunk's own fields are never serialized directly.
    */
   Object writeReplace() throws ObjectStreamException {
      return new Serializer(this);
   }

   /**
    * Externalizable proxy. The stream holds the capacity as an int, then the flag words, then one
    * boolean for each non-null row only.
    */
   private static class Serializer implements Externalizable {

      ArrayChunkBooleanNullable chunk;

      /**
       * Externalizable needs a public no-argument constructor. readExternal then builds and sets
       * the chunk.
       */
      public Serializer() {
         super();
      }

      Serializer(ArrayChunkBooleanNullable chunk) {
         this.chunk = chunk;
      }

      /**
       * After readExternal has run, deserialization returns the rebuilt chunk in place of the
       * proxy.
       */
      Object readResolve() throws ObjectStreamException {
         return chunk;
      }

      @Override
      public void writeExternal(ObjectOutput out) throws IOException {
         final ArrayChunkBooleanNullable chunk = this.chunk;

         // The capacity is written first because readExternal needs it to allocate value and flag
         // arrays of the same size before reading anything else.
         final int length = chunk.capacity();
         out.writeInt(length);

         // Flags go before values so that the reader knows which rows have a boolean in the
         // stream.
         chunk.writeFlags(out);

         // Null rows are skipped. For example, capacity 3 with only row 1 null writes the int 3,
         // the flag words, then two booleans for rows 0 and 2.
         for (int i = 0; i < length; i++) {
            if (!chunk.isNull(i)) {
               out.writeBoolean(chunk.readBoolean(i));
            }
         }
      }

      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         // The count read here decides the size of the new chunk and, through it, how many flag
         // words readFlags will read.
         final int length = in.readInt();

         final ArrayChunkBooleanNullable chunk = new ArrayChunkBooleanNullable(length);
         // Flags must be loaded before the value loop, since isNull decides which rows take a
         // boolean from the stream. Null rows keep the value their slot had at construction.
         chunk.readFlags(in);

         // writeBoolean also clears the flag, which is already clear for these rows, so the loaded
         // flags stay the same.
         for (int i = 0; i < length; i++) {
            if (!chunk.isNull(i)) {
               chunk.writeBoolean(i, in.readBoolean());
            }
         }

         this.chunk = chunk;
      }

   }

   /* Finders */

   /** {@inheritDoc} */
   @Override
   public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int base, int rows, IRowMapping mapping, int limit, IBitmap result) {
      // i is the logical index within this chunk. The version is read at i, the value at the row
      // that localRow maps i to, and the result bit at base + i.
      int i = 0;
      // A negative version passes only when ~epoch > v, which is the same as ~v > epoch;
      // non-negative versions always pass. For example, with epoch 5 the row with v = -7 passes
      // (~v = 6) and the row with v = -6 is skipped (~v = 5).
      final long epochC = ~epoch;
      // A limit of 0 means no cap, so the loops skip the count check.
      if (limit == 0) {
         // A non-null value matches non-null rows holding that boolean. A null value matches null
         // rows only.
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         }
      } else {
         // The count starts at the bitmap's current cardinality, so bits already set before this
         // call count toward the limit. The scan returns as soon as the total reaches it.
         int size = result.cardinality();
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsEqualTo(Object value, int base, int rows, IRowMapping mapping, int limit, IBitmap result) {
      // Same scan as the versioned overload without the version filter: every logical index from 0
      // to rows-1 is tested.
      int i = 0;
      if (limit == 0) {
         if (value != null) {
            boolean val = (Boolean) value;
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (!isNull(row) && equals(row, val)) {
                  result.set(base + i);
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (isNull(row)) {
                  result.set(base + i);
               }
               i++;
            }
         }
      } else {
         // Limited mode. The running count starts from bits already in the result, and the method
         // returns once it reaches limit.
         int size = result.cardinality();
         if (value != null) {
            boolean val = (Boolean) value;
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (!isNull(row) && equals(row, val)) {
                  result.set(base + i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (isNull(row)) {
                  result.set(base + i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsEqualTo(
         Object value,
         IIntIterator iterator,
         int base,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // The scan is bounded by the physical size under mapping and not by a row count argument.
      // The iterator gives global row numbers.
      final int rows = getPhysicalSize(mapping);
      if (limit == 0) {
         if (value != null) {
            final boolean val = (Boolean) value;
            while (iterator.hasNext()) {
               // peek is used before next so that the first row beyond this chunk is left in the
               // iterator for the next caller. Subtracting base gives the local index.
               int i = iterator.peek() - base;
               // A local index at or beyond the physical size belongs to a later chunk, so the
               // scan stops without consuming it.
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               // i now holds the global row number from next, and that number is what gets set in
               // the result.
               i = iterator.next();
               if (!isNull(row) && equals(row, val)) {
                  result.set(i);
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (isNull(row)) {
                  result.set(i);
               }
            }
         }
      } else {
         int size = result.cardinality();
         if (value != null) {
            boolean val = (boolean) value;
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!isNull(row) && equals(row, val)) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (isNull(row)) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInSet(Set<Object> value, long epoch, IChunkLong version, int base, int rows, IRowMapping mapping, int limit, IBitmap result) {
      // Builds a set of the booleans to match. Non-null entries are kept only if inRange accepts
      // them, and a null entry only sets the nullable flag.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (Boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      // With no usable values and no null in the input, no row can match, so the method returns
      // before touching the version chunk or the result.
      if (set.isEmpty() && !nullable) {
         return;
      }

      // epochC has the same role as in findRowsEqualTo: a negative version passes only when its
      // complement exceeds epoch.
      int i = 0;
      final long epochC = ~epoch;
      if (limit == 0) {
         // Without null in the set, null rows are skipped before read, so contains only ever sees
         // a non-null Boolean.
         if (!nullable) {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  // With null in the set, a null row matches at once. The || short-circuit means
                  // read is called only for non-null rows.
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         }
      } else {
         // The limit is counted the same way as in the equality finders, from the result's
         // existing cardinality.
         int size = result.cardinality();
         if (!nullable) {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0 || epochC > v) {
                  final int row = localRow(i, mapping);
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInSet(Set<Object> value, int base, int rows, IRowMapping mapping, int limit, IBitmap result) {
      // Set match with no version filter: the same set building and early exit, then a scan of
      // logical indexes 0 to rows-1.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      if (set.isEmpty() && !nullable) {
         return;
      }

      // The result bit is base + i, while values are read at the row that mapping gives for i.
      int i = 0;
      if (limit == 0) {
         if (!nullable) {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (!isNull(row) && set.contains(read(row))) {
                  result.set(base + i);
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (isNull(row) || set.contains(read(row))) {
                  result.set(base + i);
               }
               i++;
            }
         }
      } else {
         // Limited scan, with both branches returning once the result has limit bits in total.
         int size = result.cardinality();
         if (!nullable) {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (!isNull(row) && set.contains(read(row))) {
                  result.set(base + i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int row = localRow(i, mapping);
               if (isNull(row) || set.contains(read(row))) {
                  result.set(base + i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInSet(
         Set<Object> value,
         IIntIterator iterator,
         int base,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // Iterator form of the set match. The filtering and early return come before the scan, so an
      // unusable set leaves the iterator untouched.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      if (set.isEmpty() && !nullable) {
         return;
      }

      // Bounded by the physical size under mapping. Each iteration peeks, stops on a row past this
      // chunk, and only then consumes it.
      final int rows = getPhysicalSize(mapping);
      if (limit == 0) {
         if (!nullable) {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!isNull(row) && set.contains(read(row))) {
                  result.set(i);
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (isNull(row) || set.contains(read(row))) {
                  result.set(i);
               }
            }
         }
      } else {
         // With a limit, the method may return with rows of this chunk still in the iterator.
         int size = result.cardinality();
         if (!nullable) {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!isNull(row) && set.contains(read(row))) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (isNull(row) || set.contains(read(row))) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int base, int rows, IRowMapping mapping, int limit, IBitmap result) {
      // Transaction form: only rows with a non-negative version are considered, and no epoch
      // comparison is made, so every negative version is skipped.
      int i = 0;
      if (limit == 0) {
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final long v = version.readLong(i);
               // For example, v = 0 or v = 12 passes, and v = -1 fails whatever the epoch.
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         }
      } else {
         // Limited mode counts from the result's existing cardinality and returns once limit is
         // reached.
         int size = result.cardinality();
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }

               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionEqualTo(
         Object value,
         IChunkLong version,
         IBitmap deleted,
         int base,
         int rows,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // Like the transaction overload above, but also skips rows marked in deleted. Deleted is
      // indexed by the global row base + i, not by the local index.
      int i = 0;
      if (limit == 0) {
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               // The version is read at the local index i and deleted is checked at the global
               // row. Both must pass before the value is looked at.
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(globalRow);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(globalRow);
                  }
               }
               i++;
            }
         }
      } else {
         // Limited mode. Rows skipped for version or deletion never add to the count.
         int size = result.cardinality();
         if (value != null) {
            final boolean val = (Boolean) value;
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && equals(row, val)) {
                     result.set(globalRow);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (isNull(row)) {
                     result.set(globalRow);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionEqualTo(
         Object value,
         IIntIterator iterator,
         IBitmap deleted,
         int base,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // Iterator form with a deleted bitmap and no version chunk. Candidates come from the
      // iterator, and rows past the physical size stop the scan.
      final int rows = getPhysicalSize(mapping);
      if (limit == 0) {
         if (value != null) {
            final boolean val = (Boolean) value;
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               // The deleted check uses the global row from next, and the value check uses the
               // mapped local row taken from the peeked index.
               if (!deleted.get(i) && !isNull(row) && equals(row, val)) {
                  result.set(i);
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!deleted.get(i) && isNull(row)) {
                  result.set(i);
               }
            }
         }
      } else {
         // With a limit, the count starts from the result's existing bits and the scan returns
         // once they reach limit.
         int size = result.cardinality();
         if (value != null) {
            final boolean val = (Boolean) value;
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!deleted.get(i) && !isNull(row) && equals(row, val)) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!deleted.get(i) && isNull(row)) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionInSet(
         final Set<Object> value,
         IChunkLong version,
         int base,
         int rows,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // Transaction set match. The set is built and the early exit taken as in findRowsInSet, then
      // rows are kept only when their version is non-negative.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (Boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      if (set.isEmpty() && !nullable) {
         return;
      }

      // The scan goes over logical indexes 0 to rows-1, with the result bit at base + i.
      int i = 0;
      if (limit == 0) {
         if (!nullable) {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(base + i);
                  }
               }
               i++;
            }
         }
      } else {
         // Limited mode, in both the nullable and non-nullable branches.
         int size = result.cardinality();
         if (!nullable) {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final long v = version.readLong(i);
               if (v >= 0) {
                  final int row = localRow(i, mapping);
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(base + i);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionInSet(final Set<Object> value,
                                          IChunkLong version,
                                          IBitmap deleted,
                                          int base,
                                          int rows,
                                          IRowMapping mapping,
                                          int limit,
                                          IBitmap result) {
      // Adds a deleted bitmap, checked at the global row, to the transaction set match.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (Boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      if (set.isEmpty() && !nullable) {
         return;
      }

      int i = 0;
      if (limit == 0) {
         if (!nullable) {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               // Both the version and the deleted check run before the mapped row is read. Skipped
               // rows never reach isNull or read.
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(globalRow);
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(globalRow);
                  }
               }
               i++;
            }
         }
      } else {
         // The count starts from the result's existing cardinality, and the method returns once it
         // reaches limit.
         int size = result.cardinality();
         if (!nullable) {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (!isNull(row) && set.contains(read(row))) {
                     result.set(globalRow);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         } else {
            while (i < rows) {
               final int globalRow = base + i;
               final long v = version.readLong(i);
               if (v >= 0 && !deleted.get(globalRow)) {
                  final int row = localRow(i, mapping);
                  if (isNull(row) || set.contains(read(row))) {
                     result.set(globalRow);
                     size++;
                     if (size >= limit) {
                        return;
                     }
                  }
               }
               i++;
            }
         }
      }
   }

   /** {@inheritDoc} */
   @Override
   public void findRowsInTransactionInSet(
         Set<Object> value,
         IIntIterator iterator,
         IBitmap deleted,
         int base,
         IRowMapping mapping,
         int limit,
         IBitmap result) {
      // Iterator form of the transaction set match. There is no version chunk here: rows are
      // excluded only by deleted and by the set test.
      final Set<Boolean> set = new HashSet<>(value.size());
      boolean nullable = false;
      for (Object v : value) {
         if (v != null) {
            boolean val = (boolean) v;
            if (inRange(val)) {
               set.add(val);
            }
         } else {
            nullable = true;
         }
      }
      if (set.isEmpty() && !nullable) {
         return;
      }

      // The physical size under mapping bounds the peeked local index, so rows belonging to later
      // chunks stay in the iterator.
      final int rows = getPhysicalSize(mapping);

      if (limit == 0) {
         if (!nullable) {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               // The deleted check comes first on the global row. Then null rows are excluded
               // before read, since null is not in the set on this branch.
               if (!deleted.get(i) && !isNull(row) && set.contains(read(row))) {
                  result.set(i);
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               // The parentheses keep the deleted check applied to both alternatives: a deleted
               // null row must not match.
               if (!deleted.get(i) && (isNull(row) || set.contains(read(row)))) {
                  result.set(i);
               }
            }
         }
      } else {
         // Limited iterator scan. It may return with rows still left in the iterator.
         int size = result.cardinality();
         if (!nullable) {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!deleted.get(i) && !isNull(row) && set.contains(read(row))) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         } else {
            while (iterator.hasNext()) {
               int i = iterator.peek() - base;
               if (i >= rows) {
                  break;
               }
               final int row = localRow(i, mapping);
               i = iterator.next();
               if (!deleted.get(i) && (isNull(row) || set.contains(read(row)))) {
                  result.set(i);
                  size++;
                  if (size >= limit) {
                     return;
                  }
               }
            }
         }
      }
   }

   /* Compression */

   @Override
   public IChunk<Boolean> compress(IRowMapping mapping, int[] arrayMapping, int physicalLength, IChunkFactory<Boolean> chunkFactory) {
      // Compression is done by ChunkCompressionUtil.compressChunkBoolean, which gets this chunk,
      // both mappings, the physical length and the target factory.
      return ChunkCompressionUtil.compressChunkBoolean(this, mapping, arrayMapping, physicalLength, chunkFactory);
   }

   @Override
   public IChunk<Boolean> compressAsNotNullable(IRowMapping mapping, int[] arrayMapping, int newSize, IChunkFactory<Boolean> dense) {
      // With the identity mapping, no rows are moved, so the value array is wrapped as a plain
      // boolean chunk. Null flags are not carried over, and null rows show the boolean held in
      // their slot, which write(null) sets to false.
      if (mapping == IdentityRowMapping.INSTANCE) {
         return new ArrayChunkBoolean(this.data);
      }
      // The dense factory's allocator, settings and transient flag are reused, so the new chunk is
      // allocated the same way as other dense chunks.
      final IChunkAllocator allocator = dense.getChunkAllocator();
      final IAllocationSettings allocationSettings = dense.getAllocationSettings();
      // A factory whose creator calls allocateChunkBoolean with false as its second argument, used
      // only to create the target chunk below.
      final IChunkFactory<Boolean> denseNotNullable = new ChunkFactory<>(
         allocator,
         dense.isTransient(),
         allocationSettings,
         (alloc, settings, capa) -> alloc.allocateChunkBoolean(capa, false));

      // The target chunk has newSize rows, the size the caller gives for the compressed chunk.
      final IChunk<Boolean> dc = denseNotNullable.createChunk(newSize);

      // arrayMapping holds flat (source, destination) pairs, so its length over 2 is the pair
      // count. For example, a length of 6 moves 3 rows.
      Chunks.bind(this, dc).transfer(arrayMapping, arrayMapping.length / 2);
      // The dense values are wrapped with the original row mapping, so lookups by logical row
      // still go through mapping to the compacted rows.
      return new SparseChunk<>(dc, mapping);
   }

   @Override
   public Runnable destroyNullFlags() {
      // Returns the shared empty cleaner, so nothing is run for this chunk's flags when it is
      // called.
      return ActiveCollector.EMPTY_CLEANER;
   }
}
