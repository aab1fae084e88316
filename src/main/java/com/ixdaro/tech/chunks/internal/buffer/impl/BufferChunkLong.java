/*
 * Stores one long per row in a LongBuffer, reading and writing by absolute index so the buffer's
 * position and limit are never moved. Float and double reads widen the stored long, and int writes
 * widen to long before storing. The search methods walk chunk rows, either 0 to chunkLimit-1 or
 * the rows a filter iterator yields. Each row is translated to a buffer index with localRow and
 * the row mapping, its stored value is compared, and the global row is set in a result bitmap. A
 * non-zero limit stops the scan once the bitmap's running count reaches it. Versioned variants
 * consult a per-row version chunk, transactional ones can also skip rows marked in a deletions
 * bitmap, and serialisation hands the buffer to Buffers.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.LongBuffer;
import java.util.Set;

/**
 * Long {@link com.ixdaro.tech.chunks.internal.IChunkLong Chunk} where the data are stored in a
 * buffer.
 *
 */
public class BufferChunkLong extends AChunk<Long> implements IChunkLong, Externalizable {

    private static final long serialVersionUID = -7091257196552339111L;

    /** the internal data */
    protected LongBuffer buffer;

    /**
     * Empty constructor for deserialisation purpose.
     */
    public BufferChunkLong() {
    }

    /**
     * Creates a new chunk using the given allocator.
     *
     * @param chunkSize the capacity of the created chunk
     * @param allocator the allocator used to create the internal buffer
     */
    public BufferChunkLong(int chunkSize, IBufferAllocator allocator) {
        // The allocator decides whether the buffer is direct or on heap, and the two memory-usage
        // methods below branch on that choice.
        buffer = allocator.allocateLongBuffer(chunkSize);
    }

    /**
     * Creates a new chunk with the given internal buffer.
     *
     * @param buffer the internal buffer of the created chunk.
     */
    public BufferChunkLong(LongBuffer buffer) {
        // The buffer is kept by reference, not copied, so writes through this chunk are visible to
        // every other holder of it, and its capacity becomes this chunk's capacity.
        this.buffer = buffer;
    }

    /**
     * Creates a new chunk with the given initial value using the given allocator.
     *
     * @param chunkSize the capacity of the created chunk
     * @param allocator the allocator used to create the internal buffer
     * @param initialValue initial value with which to fill the created chunk
     */
    public BufferChunkLong(int chunkSize, IBufferAllocator allocator, long initialValue) {
        buffer = allocator.allocateLongBuffer(chunkSize);
        // Runs after allocation so that every index from 0 to capacity-1 holds initialValue before
        // the chunk is used.
        fill(initialValue);
    }

    @Override
    public boolean isNull(int position) {
        // A long column has no null marker here; every position holds a value, so no row is ever
        // null.
        return false;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public int capacity() {
        // Reports the buffer's real capacity, not the chunkSize requested from the allocator.
        return buffer.capacity();
    }

    @Override
    public Long read(int position) {
        return Long.valueOf(readLong(position));
    }

    @Override
    public long readLong(int position) {
        // Absolute get: it leaves the buffer position untouched, and a position outside
        // 0..capacity-1 throws IndexOutOfBoundsException.
        return buffer.get(position);
    }

    @Override
    public float readFloat(int position) {
        // Widening long to float can round, e.g. 16777217 is read back as 16777216.0f.
        return readLong(position);
    }

    @Override
    public double readDouble(int position) {
        // A double holds every long up to 2^53 exactly; larger magnitudes may be rounded.
        return readLong(position);
    }

    @Override
    public void write(int position, Object value) {
        // A value that is not a Long throws ClassCastException, and null throws
        // NullPointerException when it is unboxed.
        writeLong(position, ((Long) value).longValue());
    }

    @Override
    public void writeInt(int position, int value) {
        // The int is sign-extended, so -1 is stored as -1L.
        writeLong(position, value);
    }

    @Override
    public void writeLong(int position, long value) {
        buffer.put(position, value);
    }

    @Override
    public void addLong(int position, long addedValue) {
        // The sum uses plain long arithmetic, so overflow wraps, e.g. Long.MAX_VALUE plus 1 stores
        // Long.MIN_VALUE.
        long before = buffer.get(position);
        writeLong(position, before + addedValue);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        // rowsMapping holds numRows flattened (from, to) pairs, so it needs at least 2*numRows
        // entries; with numRows 2 and {5, 0, 9, 1}, row 5 goes to destination row 0 and row 9 to
        // row 1.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            destination.writeLong(to, destinationColumn, readLong(from));
        }
    }

    @Override
    public void fill(long value) {
        // Covers the whole capacity, not only rows in use.
        int length = capacity();
        for (int i = 0; i < length; i++) {
            buffer.put(i, value);
        }
    }

    @Override
    public void reset() {
        // Nothing to do here.
    }

    @Override
    public Runnable destroy() {
        // Nothing is released here; a deallocation task built around this chunk's buffer is
        // returned for the caller to run later.
        return new BufferChunkAllocator.BufferDeallocator(buffer);
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // A heap buffer reports 0 off-heap; for a direct buffer the size comes from
        // DirectBufferAllocator's bookkeeping rather than from the capacity.
        return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Fixed per-object parts sum to 56 bytes; a heap buffer of capacity 1024 then adds 8 *
        // 1024, giving 8248.
        long footprint = 16L;
        footprint += 8L;
        footprint += 16L;
        footprint += 16L;
        if (!buffer.isDirect()) {
            // Heap buffer data counts as on heap memory.
            footprint += 8L * buffer.capacity();
        }
        return footprint;
    }

    @Override
    public boolean equals(int position, long value) {
        // Compares against the value at the given buffer index, so callers must pass a row already
        // mapped with localRow.
        return value == readLong(position);
    }

    /**
     * Marks every visible row below chunkLimit whose value equals the given Long. A row is visible
     * when its version is non-negative or passes the negated-epoch test.
     */
    @Override
    public void findRowsEqualTo(
            Object value,
            long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // A long chunk holds no nulls, so a null value matches no row.
        if (value == null) {
            return;
        }
        // A non-Long value throws ClassCastException here.
        long match = ((Long) value).longValue();
        int chunkRow = 0;
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        // negated epoch, compared against negative row versions
        long negEpoch = ~epoch;
        // A limit of 0 means no limit, so this branch skips the result counting.
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                // A negative version v passes when ~epoch > v, i.e. when epoch < ~v; with epoch 5,
                // negEpoch is -6, so version -7 passes, while -6 and -3 are skipped.
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    // The mapping turns the chunk row into the buffer index that actually holds
                    // its value.
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        // The bitmap is indexed by global row, chunkBase plus chunk row, not by
                        // the buffer index.
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // Counting starts from the bitmap's existing size, so bits set by earlier chunks count
            // toward the limit; with limit 10 and 8 bits set, the scan stops after 2 more matches.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        // The match is set before the check, so even when the count is already at
                        // or above limit, one more row is set before returning.
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same equality scan without version checks: every row from 0 to chunkLimit-1 is considered.
     */
    @Override
    public void findRowsEqualTo(
            Object value,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (value == null) {
            return;
        }
        long match = ((Long) value).longValue();
        int chunkRow = 0;
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = localRow(chunkRow, mapping);
                if (equals(localRow, match)) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Equality scan over only the global rows yielded by filter, stopping at the first row past
     * this chunk.
     */
    @Override
    public void findRowsEqualTo(
            Object value,
            IIntIterator filter,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (value == null) {
            return;
        }
        long match = ((Long) value).longValue();
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        // Rows at or beyond this physical size, taken with the mapping, belong to a later chunk
        // and end the loop.
        int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            int chunkRow;
            // The row is peeked before it is consumed, so the first row outside this chunk stays
            // in the iterator for the next chunk's scan.
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                // next() is called only after peek showed the row lies inside this chunk, and it
                // returns the same global row that is set in result.
                int globalRow = filter.next();
                if (equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }

    /**
     * Set membership scan with the same visibility rule as the versioned equality search.
     */
    @Override
    public void findRowsInSet(
            Set<Object> values,
            long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        // Null and out-of-range entries are dropped while building a primitive set sized to the
        // input, so each row test is one hash lookup with no boxing.
        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }
        // If no requested value can occur in this chunk, the scan is skipped entirely.
        if (match.isEmpty()) {
            return;
        }
        int chunkRow = 0;
        // negated epoch, compared against negative row versions
        long negEpoch = ~epoch;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = localRow(chunkRow, mapping);
                    // The stored value is read at the mapped buffer index and looked up in the
                    // primitive set.
                    if (match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // As in the equality search, the limit also counts bits already in result.
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = localRow(chunkRow, mapping);
                    if (match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set membership scan over every row below chunkLimit, with no version check.
     */
    @Override
    public void findRowsInSet(
            Set<Object> values,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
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
                int localRow = localRow(chunkRow, mapping);
                if (match.contains(readLong(localRow))) {
                    result.set(chunkBase + chunkRow);
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int localRow = localRow(chunkRow, mapping);
                if (match.contains(readLong(localRow))) {
                    result.set(chunkBase + chunkRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Set membership scan over the filter's rows; the filter is peeked before next() so the first
     * row beyond this chunk is left for the next chunk.
     */
    @Override
    public void findRowsInSet(
            Set<Object> values,
            IIntIterator filter,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        // The same physical-size bound as the filtered equality search ends the loop at the
        // chunk's edge.
        int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (match.contains(readLong(localRow))) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (match.contains(readLong(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    /**
     * Transaction search: only rows whose version is non-negative are considered, with no epoch
     * test.
     */
    @Override
    public void findRowsInTransactionEqualTo(
            Object value,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (value == null) {
            return;
        }
        long match = ((Long) value).longValue();
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                // Negative versions are excluded outright here, unlike the epoch-based searches.
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Transaction search that also skips any row whose global index is set in deletions.
     */
    @Override
    public void findRowsInTransactionEqualTo(
            Object value,
            IChunkLong version,
            IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (value == null) {
            return;
        }
        long match = ((Long) value).longValue();
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        int chunkRow = 0;
        if (limit == 0) {
            for (; chunkRow < chunkLimit; chunkRow++) {
                int globalRow = chunkBase + chunkRow;
                // The deletions bitmap is looked up by global row and only when the version test
                // has passed, because && short-circuits.
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = localRow(chunkRow, mapping);
                    if (equals(localRow, match)) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Filtered transaction search: no version chunk is given, so only the deletions bitmap and the
     * value decide each row.
     */
    @Override
    public void findRowsInTransactionEqualTo(
            Object value,
            IIntIterator filter,
            IBitmap deletions,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (value == null) {
            return;
        }
        long match = ((Long) value).longValue();
        // skip values outside the range of this chunk
        if (!inRange(match)) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // The deletion test comes first, so deleted rows never reach the value comparison.
                if (!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            int chunkRow;
            // Without a limit, every filter row inside this chunk is consumed, matched or not.
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (!deletions.get(globalRow) && equals(localRow, match)) {
                    result.set(globalRow);
                }
            }
        }
    }

    /**
     * Set variant of the transaction search: a row counts when its version is non-negative and its
     * value is in the set.
     */
    @Override
    public void findRowsInTransactionInSet(
            Set<Object> values,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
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
                // Rows with a negative version are skipped before the mapped read.
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = localRow(chunkRow, mapping);
                    if (match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                if (version.readLong(chunkRow) >= 0) {
                    int localRow = localRow(chunkRow, mapping);
                    if (match.contains(readLong(localRow))) {
                        result.set(chunkBase + chunkRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set variant that applies both the non-negative version test and the deletions bitmap.
     */
    @Override
    public void findRowsInTransactionInSet(
            Set<Object> values,
            IChunkLong version,
            IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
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
                int globalRow = chunkBase + chunkRow;
                // The global row is computed once and used for both the deletions lookup and the
                // result bit.
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = localRow(chunkRow, mapping);
                    if (match.contains(readLong(localRow))) {
                        result.set(globalRow);
                    }
                }
            }
        } else {
            int resultSize = result.cardinality();
            for (; chunkRow < chunkLimit; chunkRow++) {
                int globalRow = chunkBase + chunkRow;
                if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
                    int localRow = localRow(chunkRow, mapping);
                    if (match.contains(readLong(localRow))) {
                        result.set(globalRow);
                        if (++resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Filtered set variant that checks deletions and then set membership for each filter row.
     */
    @Override
    public void findRowsInTransactionInSet(
            Set<Object> values,
            IIntIterator filter,
            IBitmap deletions,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {

        TLongHashSet match = new TLongHashSet(values.size());
        for (Object value : values) {
            if (value != null) {
                long val = ((Long) value).longValue();
                if (inRange(val)) {
                    match.add(val);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        int capacity = getPhysicalSize(mapping);
        if (limit != 0) {
            int resultSize = result.cardinality();
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                // A row that is in deletions is consumed from the filter but never set, even if
                // its value matches.
                if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
                    result.set(globalRow);
                    if (++resultSize >= limit) {
                        return;
                    }
                }
            }
        } else {
            int chunkRow;
            while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
                int localRow = localRow(chunkRow, mapping);
                int globalRow = filter.next();
                if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
                    result.set(globalRow);
                }
            }
        }
    }

    @Override
    public IChunk<Long> compress(
            IRowMapping mapping,
            int[] arrayMapping,
            int newChunkSize,
            IChunkFactory<Long> defaultChunkCreator) {
        // Compression is delegated with this chunk, both mappings, the new size and the fallback
        // factory passed through unchanged.
        return ChunkCompressionUtil
                .compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the buffer's contents are written here, so readExternal must read them back in the
        // same form.
        Buffers.writeExternal(buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces the buffer with one rebuilt by Buffers.readExternalLong, the counterpart of
        // writeExternal; this is used with the no-argument constructor.
        buffer = Buffers.readExternalLong(in);
    }

}
