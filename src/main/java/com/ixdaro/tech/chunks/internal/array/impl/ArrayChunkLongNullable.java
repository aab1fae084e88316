/*
 * Stores a fixed-size column of long values alongside a separate array of null flags, so each
 * position holds either a number or null. Value storage, the range check and the row-mapping
 * helpers are inherited from ArrayChunkLong. This class keeps the flag array in step on writes,
 * adds, resets, fills and transfers, and consults it in read, cell copies and every search. The
 * find methods scan a chunk's rows, optionally gated by a version chunk and epoch, a deletion
 * bitmap or a pre-filtered row iterator, and set matching global rows in a result bitmap, stopping
 * early once a non-zero limit is reached. Java serialization goes through the nested Serializer,
 * which writes the capacity, the flag words and then only the non-null values.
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

import gnu.trove.set.hash.TLongHashSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Set;

/**
 * A position's nullness is decided only by its flag, never by the stored long: write(null) leaves
 * 0 in the data array under a set null flag, which is why every search tests isNull before
 * comparing a value, so that a search for 0 does not return null rows.
 */
public class ArrayChunkLongNullable extends ArrayChunkLong implements IChunkLong, IArrayNullable, IChunkNullable<Long> {

    private static final long serialVersionUID = -812673566351370443L;

    /** @see IArrayNullable */
    private final long[] nullable;

    /**
     * @param size Size of the {@link ArrayChunkLongNullable} to create
     *
     */
    public ArrayChunkLongNullable(final int size) {
        // The data array and the flag array must be sized from the same value, because readFlags
        // and the Serializer take the flag length from this array and expect the writer to have
        // produced exactly that many words.
        super(size);
        this.nullable = ArrayChunkNullable.createNullable(size);
    }

    @Override
    public boolean isDead() {
        // This chunk always reports itself as live; there is no state in this class that would
        // make it answer true.
        return false;
    }

    @Override
    public Long read(final int position) {
        // Null is decided from the flag first; only a non-null position reaches the inherited
        // readLong, so a null cell is never returned as its stored 0.
        if (isNull(position)) {
            return null;
        }
        return super.readLong(position);
    }

    @Override
    public float readFloat(final int position) {
        // No null check here: a null position yields its stored long, which is 0 after
        // write(null). The long is widened to float, which rounds large values, for example
        // 16777217 reads back as 16777216.0.
        return readLong(position);
    }

    @Override
    public double readDouble(final int position) {
        // Also skips the null check and widens the raw long; values beyond 2 to the 53rd may round
        // to the nearest representable double.
        return readLong(position);
    }

    @Override
    public void writeInt(final int position, final int value) {
        // Routed through this class's writeLong rather than the inherited one so that the
        // position's null flag is cleared as well.
        writeLong(position, value);
    }

    @Override
    public void writeLong(final int position, final long value) {
        // The value is stored first and the flag cleared second; any write of a real number turns
        // a null cell back into a non-null one.
        super.writeLong(position, value);
        ArrayChunkNullable.setNotNull(this.nullable, position);
    }

    @Override
    public void writeLongVolatile(final int position, final long value) {
        // Volatile writes are refused outright, so callers needing this path must use a chunk type
        // that supports it.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final int position, final Object value) {
        // A null value is stored as 0 in the data array and flagged null; a non-null value is
        // handed to the inherited write.
        if (value == null) {
            // The inherited writeLong is called on purpose: this class's writeLong would clear the
            // null flag that the next line is about to set.
            super.writeLong(position, 0L);
            ArrayChunkNullable.setNull(this.nullable, position);
        } else {
            super.write(position, value);
        }
    }

    @Override
    public void addLong(final int position, final long value) {
        // After the inherited add the cell is flagged non-null, so adding to a null cell makes it
        // non-null and the result is built on whatever long was stored there, 0 if it was nulled
        // through write(null).
        super.addLong(position, value);
        ArrayChunkNullable.setNotNull(this.nullable, position);
    }

    @Override
    public boolean compareAndSet(final int position, final long expectedValue,
        final long updatedValue) {
        // Atomic compare-and-set is not offered for this chunk and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        // Flags are cleared after the inherited reset so both arrays return to their initial state
        // together.
        super.reset();
        ArrayChunkNullable.clear(this.nullable);
    }

    @Override
    public boolean isNull(final int position) {
        return ArrayChunkNullable.isNull(this.nullable, position);
    }

    @Override
    public void transfer(final IWritableTable destination,
        final int destinationColumn,
        final int[] rowsMapping,
        final int numRows) {
        // rowsMapping holds interleaved pairs, source row then destination row, and numRows counts
        // pairs, not array entries; the inherited transfer runs first and this loop then corrects
        // null rows.
        super.transfer(destination, destinationColumn, rowsMapping, numRows);
        // j advances by two per row. Example: rowsMapping {3, 0, 5, 1} with numRows 2 gives pairs
        // 3 to 0 and 5 to 1; if row 5 is null, destination row 1 of destinationColumn receives
        // null.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            final int from = rowsMapping[j++];
            final int to = rowsMapping[j++];
            // Writing null only for flagged source rows means the destination sees null rather
            // than the 0 stored under the flag.
            if (isNull(from)) {
                destination.write(to, destinationColumn, null);
            }
        }
    }

    @Override
    public void fill(final long value) {
        // Every data slot now holds the same value, so every flag is marked non-null to match.
        super.fill(value);
        ArrayChunkNullable.setAllNotNull(this.nullable);
    }

    @Override
    public void copyInto(final int position, final ICellWriter cell) {
        // Null cells are copied as an explicit null so the receiving cell does not see the stored
        // 0 as a value.
        if (isNull(position)) {
            cell.writeNull();
        } else {
            cell.writeLong(readLong(position));
        }
    }


    @Override
    public void writeFromCell(int position, IReadableCell cell) {
        // A null cell goes through write(null), which stores 0 and sets the flag; a value goes
        // through writeLong, which clears it.
        if (cell.isNull()) {
            write(position, null);
        } else {
            writeLong(position, cell.readLong());
        }
    }

    /* Memory API */

    @Override
    protected long getOnHeapMemoryUsed() {
        // Adds the flag array's cost to the inherited figure: a fixed 32 bytes plus 8 bytes per
        // long word, so a 4-word flag array adds 64 bytes.
        return super.getOnHeapMemoryUsed()
            // + nullable(long[])
            + 8L + 16L + 8L + 8L * this.nullable.length;
    }

    // -----------------------------------------------------------------

    protected void readFlags(final DataInput input) throws IOException {
        // Reads exactly as many longs as the existing flag array holds, so the stream must have
        // been written by writeFlags of a chunk built with the same size; a shorter stream ends in
        // an IOException from the DataInput.
        final int length = this.nullable.length;
        for (int i = 0; i < length; i++) {
            this.nullable[i] = input.readLong();
        }
    }

    /**
     * Writes every flag word in index order, the layout readFlags expects back.
     */
    protected void writeFlags(final DataOutput output) throws IOException {
        final int length = this.nullable.length;
        for (int i = 0; i < length; i++) {
            output.writeLong(this.nullable[i]);
        }
    }

    // -----------------------------------------------------------------

    Object writeReplace() throws ObjectStreamException {
        // Java serialization hook: the chunk is replaced in the stream by a Serializer, whose
        // readResolve hands back a rebuilt chunk on reading.
        return new Serializer(this);
    }

    // --------------------------------------------------------------------

    @Override
    public void findRowsEqualTo(final Object input,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Versioned equality search over chunk rows 0 to chunkLimit - 1. A non-null input must be
        // a Long, because the cast unboxes it; a null input instead selects rows whose flag is
        // null. Matches are set at chunkBase + chunkRow, so result is indexed by global row.
        int chunkRow = 0;
        // ~epoch equals -epoch - 1. Example: epoch 5 gives negEpoch -6, so version -7 (which is
        // ~6) passes, while -6 (~5) and -2 (~1) fail; a negative version ~e is visible only when e
        // is greater than epoch.
        final long negEpoch = ~epoch;
        // A limit of 0 means no cap; the loops below carry no counter at all.
        if (limit == 0) {
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    // Non-negative versions are always visible; negative ones go through the epoch
                    // comparison traced at negEpoch.
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            // Version is read by chunk row while the value is read by the mapped
                            // local row, so the version chunk is indexed in unmapped order.
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            }
        } else {
            // The count starts from bits already set in result, so earlier chunks use up the same
            // budget. Example: limit 10 with 7 bits already set allows at most 3 more matches
            // here.
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            result.set(chunkBase + chunkRow);
                            // Returning as soon as the budget is reached leaves the remaining rows
                            // of this chunk unscanned.
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsEqualTo(final Object input,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        int chunkRow = 0;
        // Same search as the versioned overload but every row up to chunkLimit is considered, with
        // no visibility check.
        if (limit == 0) {
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is null
                    if (isNull(localRow)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // As in the versioned overload, bits already present in result count toward the limit.
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is null
                    if (isNull(localRow)) {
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
    public void findRowsEqualTo(final Object input,
        final IIntIterator filter,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Equality search restricted to the global rows yielded by filter. The loop runs while the
        // next row, made relative to chunkBase, stays below getPhysicalSize(mapping).
        final int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                // peek is used in the condition so the first row beyond this chunk is not
                // consumed. Example: chunkBase 1000, bound 256, next filter row 1300 gives 300, so
                // the loop stops and 1300 stays in the iterator for a later call.
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    // The relative row is translated through mapping before use, and next then
                    // consumes the row that was peeked and returns its global number, which is
                    // what result receives.
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && equals(localRow, match)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is null
                    if (isNull(localRow)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        } else {
            // Unbounded case: the same filtered walk without a counter, consuming filter rows
            // until it runs out or leaves this chunk.
            if (input != null) {
                final long match = (long) input;
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is null
                    if (isNull(localRow)) {
                        result.set(globalRow);
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(final Set<Object> input,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // The query set is turned into a primitive set of longs so each row costs one hash lookup;
        // every non-null element must be a Long for the unboxing cast.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                // Only values accepted by the inherited inRange check are kept, so values it
                // rejects can never produce a match.
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                // A null element is not stored in the set; it only switches the scan to also
                // accept rows flagged null.
                containsNull = true;
            }
        }
        // Nothing can match when no value survived and null was not asked for, so the scan is
        // skipped. Example: a set holding only null leaves match empty but containsNull true, so
        // the scan still runs for null rows.
        if (match.isEmpty() && !containsNull) {
            return;
        }
        int chunkRow = 0;
        final long negEpoch = ~epoch;
        if (limit == 0) {
            // Splitting on containsNull keeps the per-row test fixed inside each loop rather than
            // re-deciding it for every row.
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    // Same epoch visibility rule as findRowsEqualTo; only visible rows reach the
                    // flag and set checks.
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            }
        } else {
            // Bits already set in result count toward the limit, as in the equality search.
            int resultSize = result.cardinality();
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    final long rowVersion = version.readLong(chunkRow);
                    if (rowVersion >= 0 || negEpoch > rowVersion) { // Row is visible
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInSet(final Set<Object> input,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Builds the same long set and null switch as the versioned overload; the later scan has
        // no visibility check.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                containsNull = true;
            }
        }
        // An empty effective query returns before touching any row.
        if (match.isEmpty() && !containsNull) {
            return;
        }
        int chunkRow = 0;
        // With limit 0 every row up to chunkLimit is tested; otherwise the scan stops once result
        // reaches limit bits.
        if (limit == 0) {
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is null or in the set
                    if (isNull(localRow) || match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int localRow = localRow(chunkRow, mapping);
                    // Check that stored value is null or in the set
                    if (isNull(localRow) || match.contains(readLong(localRow))) {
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
    public void findRowsInSet(final Set<Object> input,
        final IIntIterator filter,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Set membership over the rows yielded by filter, using the same set building and early
        // exit as the other set searches.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                containsNull = true;
            }
        }
        if (match.isEmpty() && !containsNull) {
            return;
        }
        // Computed only after the early exit, since an empty query never walks the iterator and
        // leaves it untouched.
        final int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            if (!containsNull) {
                // Rows are peeked before being consumed, so the walk stops on the first row past
                // this chunk without removing it from filter.
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // A null row matches without a set lookup; otherwise its stored long must be
                    // in the set.
                    if (isNull(localRow) || match.contains(readLong(localRow))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        } else {
            if (!containsNull) {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that stored value is configured (no hole) and equals
                    if (!isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(globalRow);
                    }
                }
            } else {
                // Unbounded filtered walk; it ends when filter is exhausted or its next row falls
                // outside this chunk.
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    if (isNull(localRow) || match.contains(readLong(localRow))) {
                        result.set(globalRow);
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(final Object input,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Transaction equality search: a row qualifies only when its version is non-negative, with
        // no epoch involved, so any negative version excludes the row whatever its value.
        int chunkRow = 0;
        if (limit == 0) {
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            }
        } else {
            // The limit counts bits already present in result, as in the other searches.
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(final Object input,
        final IChunkLong version,
        final IBitmap deletions,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Like the previous overload but a row must also be absent from deletions, which is
        // indexed by global row while version is indexed by chunk row.
        int chunkRow = 0;
        if (limit == 0) {
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // The global row is computed once and used both for the deletions lookup and
                    // for the result bit.
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            result.set(globalRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(globalRow);
                        }
                    }
                }
            }
        } else {
            // Bounded variant: stops as soon as result reaches limit bits, counting ones set
            // before this call.
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && equals(localRow, match)) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null
                        if (isNull(localRow)) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(final Object input,
        final IIntIterator filter,
        final IBitmap deletions,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Filtered transaction equality search; no version chunk is taken, so a filter row is
        // rejected only by deletions or by its stored value and flag.
        final int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            if (input != null) {
                final long match = (long) input;
                // The deletions check comes first in each test and uses the global row from next,
                // so a deleted row is consumed from filter but never read.
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is configured (no hole) and equals
                        && !isNull(localRow) && equals(localRow, match)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is null
                        && isNull(localRow)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        } else {
            // Unbounded filtered variant, consuming filter rows until it runs out or passes the
            // bound from getPhysicalSize.
            if (input != null) {
                final long match = (long) input;
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is configured (no hole) and equals
                        && !isNull(localRow) && equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is null
                        && isNull(localRow)) {
                        result.set(globalRow);
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(final Set<Object> input,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Transaction set search: builds the long set and the null switch, then keeps only rows
        // with a non-negative version whose value is in the set or, if null was requested, whose
        // flag is null.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                containsNull = true;
            }
        }
        // Returns before scanning when the query can match nothing, leaving result unchanged.
        if (match.isEmpty() && !containsNull) {
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                        }
                    }
                }
            }
        } else {
            // The budget includes bits set before this call; reaching limit ends the scan at once.
            int resultSize = result.cardinality();
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // Check version
                    if (version.readLong(chunkRow) >= 0) { // Row is visible in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(chunkBase + chunkRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(final Set<Object> input,
        final IChunkLong version,
        final IBitmap deletions,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Same as the previous set search with an extra rule: a row set in deletions, looked up by
        // global row, is skipped even if its version is non-negative.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                containsNull = true;
            }
        }
        if (match.isEmpty() && !containsNull) {
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    // The global row serves both the deletions lookup and the result bit, while
                    // version stays indexed by chunk row.
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(globalRow);
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(globalRow);
                        }
                    }
                }
            }
        } else {
            // Bounded variant: matches stop being added once result holds limit bits in total.
            int resultSize = result.cardinality();
            if (!containsNull) {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is configured (no hole) and equals
                        if (!isNull(localRow) && match.contains(readLong(localRow))) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            } else {
                for (; chunkRow < chunkLimit; chunkRow++) {
                    final int globalRow = chunkBase + chunkRow;
                    // Check version
                    if (version.readLong(chunkRow) >= 0 // Row is visible in transaction
                        && !deletions.get(globalRow)) { // Row is not deleted in transaction
                        final int localRow = localRow(chunkRow, mapping);
                        // Check that stored value is null or in the set
                        if (isNull(localRow) || match.contains(readLong(localRow))) {
                            result.set(globalRow);
                            if (++resultSize >= limit) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void findRowsInTransactionInSet(final Set<Object> input,
        final IIntIterator filter,
        final IBitmap deletions,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Filtered transaction set search: no version check, only deletions, the null flag and set
        // membership decide a row.
        final TLongHashSet match = new TLongHashSet(input.size());
        boolean containsNull = false;
        for (final Object obj : input) {
            if (obj != null) {
                final long value = (long) obj;
                if (inRange(value)) {
                    match.add(value);
                }
            } else {
                containsNull = true;
            }
        }
        if (match.isEmpty() && !containsNull) {
            return;
        }
        // The bound is taken only after the empty-query exit, so filter is not advanced when
        // nothing can match.
        final int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            if (!containsNull) {
                // Each test checks deletions first, then the flag, then the set lookup, so deleted
                // rows cost no value read.
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is configured (no hole)
                        && !isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is null or in the set
                        && (isNull(localRow) || match.contains(readLong(localRow)))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        } else {
            // Unbounded filtered variant: every filter row inside this chunk is tested until
            // filter runs out or passes the bound.
            if (!containsNull) {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is configured (no hole)
                        && !isNull(localRow) && match.contains(readLong(localRow))) {
                        result.set(globalRow);
                    }
                }
            } else {
                for (int localRow, globalRow; filter.hasNext()
                    && (localRow = filter.peek() - chunkBase) < capacity;) {
                    localRow = localRow(localRow, mapping);
                    globalRow = filter.next();
                    // Check that row is not deleted in transaction
                    if (!deletions.get(globalRow)
                        // Check that stored value is null or in the set
                        && (isNull(localRow) || match.contains(readLong(localRow)))) {
                        result.set(globalRow);
                    }
                }
            }
        }
    }

    @Override
    public IChunk<Long> compress(final IRowMapping mapping,
        int[] arrayMapping,
        int newChunkSize,
        IChunkFactory<Long> defaultChunkCreator) {
        // Compression is delegated entirely to ChunkCompressionUtil with this chunk as the source.
        return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public IChunk<Long> compressAsNotNullable(IRowMapping mapping,
        int[] arrayMapping,
        int newChunkSize,
        IChunkFactory<Long> defaultChunkCreator) {
        // With the identity mapping no rows move, so a plain ArrayChunkLong is built over the data
        // array; the flags are dropped and a null position reads as its stored long.
        if (mapping == IdentityRowMapping.INSTANCE) {
            return new ArrayChunkLong(this.data);
        }
        // The factory reuses the default creator's allocator, transient setting and allocation
        // settings, but allocates through allocateChunkLong with false as its second argument
        // instead of the default chunk creator.
        IChunkFactory<Long> nonNullableFactory = new ChunkFactory<>(
            defaultChunkCreator.getChunkAllocator(),
            defaultChunkCreator.isTransient(),
            defaultChunkCreator.getAllocationSettings(),
            (IChunkAllocator allocator, IAllocationSettings allocationSettings, int size) ->
                allocator.allocateChunkLong(size, false));
        IChunk<Long> compressed = nonNullableFactory.createChunk(newChunkSize);
        // arrayMapping holds source and destination rows as pairs, so half its length is the
        // number of rows copied into the new chunk.
        Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);

        // The compacted chunk is returned wrapped with the original mapping in a SparseChunk.
        return new SparseChunk<>(compressed, mapping);
    }

    @Override
    public Runnable destroyNullFlags() {
        // The flags are a plain Java array owned by this chunk, and the shared empty cleaner is
        // returned for them.
        return ActiveCollector.EMPTY_CLEANER;
    }

    // MARK: - Inner classes

    /**
     * Explicit serialization of {@link ArrayChunkLongNullable}.
     *
     */
    private static class Serializer implements Externalizable {

        /**
         * Holds the chunk being written, or after readExternal the chunk rebuilt from the stream,
         * which readResolve returns.
         */
        ArrayChunkLongNullable chunk;

        // For serialization
        public Serializer() {
            // Externalizable requires a public no-argument constructor; deserialization creates
            // the Serializer through it and then calls readExternal.
            super();
        }

        Serializer(final ArrayChunkLongNullable chunk) {
            super();
            this.chunk = chunk;
        }

        /**
         * Swaps the Serializer back out for the rebuilt chunk once deserialization completes.
         */
        Object readResolve() throws ObjectStreamException {
            return this.chunk;
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            final ArrayChunkLongNullable chunk = this.chunk;
            // Stream layout: capacity as an int, then the flag words, then one long for each
            // non-null position in index order. Example: capacity 3 with position 1 null writes
            // the int, the flags and two longs.
            final int length = chunk.capacity();
            out.writeInt(length);
            // Flags must precede the values, since the reader needs them to know which positions
            // have a long in the stream.
            chunk.writeFlags(out);
            for (int i = 0; i < length; i++) {
                // Null positions contribute no bytes, so their stored 0 is not written.
                if (!chunk.isNull(i)) {
                    out.writeLong(chunk.readLong(i));
                }
            }
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            // Mirrors writeExternal step for step; reading in any other order would misalign the
            // stream.
            final int length = in.readInt();
            // A fresh chunk sized from the stream gives a flag array of the length writeFlags
            // produced for the same capacity.
            final ArrayChunkLongNullable chunk = new ArrayChunkLongNullable(length);
            // Flags are restored before the values so isNull below answers for the serialized
            // state.
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    // Only positions flagged non-null consume a long, matching what the writer
                    // skipped; writeLong leaves those flags non-null.
                    chunk.writeLong(i, in.readLong());
                }
            }
            // The rebuilt chunk is kept so readResolve can return it in place of this Serializer.
            this.chunk = chunk;
        }

    }

}
