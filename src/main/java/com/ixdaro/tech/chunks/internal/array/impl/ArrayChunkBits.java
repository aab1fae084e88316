package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Set;

/**
 * A chunk of bits (the stored values are either 0 or 1).
 */
public final class ArrayChunkBits extends AChunkPrimitiveInteger  implements Externalizable {

    private long[] data;
    private int chunkSize;

    /**  Constructor. */
    public ArrayChunkBits() {
    }

    /** Constructor.
     * @param chunkSize The size of the chunk.
     */
    public ArrayChunkBits(int chunkSize) {
        int length = computeArrayLength(chunkSize);
        this.data = new long[length];
        this.chunkSize = chunkSize;
    }

    /**
     * Number of longs needed to hold chunkSize bits, rounded up to a whole long. For example, 100
     * gives 100 >>> 6 = 1, and since 1 << 6 = 64 is not 100 the result becomes 2. 128 gives
     * exactly 2, and 0 gives an empty array.
     */
    private static int computeArrayLength(int chunkSize) {
        int length = chunkSize >>> 6;
        if(length << 6 != chunkSize) {
            length++;
        }
        return length;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDead() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public int capacity() {
        return this.chunkSize;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNull(int position) {
        // Every row always holds 0 or 1, so no position is ever null.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public int getBoundary() {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public int getOrder() {
        return 1;
    }

    /** {@inheritDoc} */
    @Override
    public int readInt(final int position) {
        // Index of the long holding the bit (64 bits per long)
        int pos = position >>> 6;
        // Index of the bit inside that long
        int shift = position & 63;
        long bucket = this.data[pos];
        // The unsigned shift brings the wanted bit to position 0 and the mask keeps only it. For
        // example, position 70 reads long 1, bit 6. Positions at or past chunkSize but inside the
        // last long read padding bits without error.
        return (int) (bucket >>> shift & 1);

    }

    /** {@inheritDoc} */
    @Override
    public Integer read(int position) {
        return readInt(position);
    }

    /** {@inheritDoc} */
    @Override
    public long readLong(int position) {
        return (long) readInt(position);
    }

    /** {@inheritDoc} */
    @Override
    public float readFloat(int position) {
        return (float) readInt(position);
    }

    /** {@inheritDoc} */
    @Override
    public double readDouble(int position) {
        return (double) readInt(position);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, Object value) {
        writeInt(position, (Integer) value);
    }

    /** {@inheritDoc} */
    @Override
    public void writeInt(final int position, final int value) {
        int pos = position >>> 6;
        int shift = position & 63;
        // Clears only the target bit. For shift 3 the mask has every bit set except bit 3, so the
        // other 63 rows in the same long keep their values.
        long mask = 0xFFFFFFFFFFFFFFFFL & ~(1L << shift); // =~(0x0000......1..0000000)
        // The value is OR'd in without masking, so it must be 0 or 1. A larger value would spill
        // into the bits of neighbouring rows, and a negative one would set every bit above shift.
        long bit =  ((long) value) << shift;
        // This is a read-modify-write of a whole long shared by 64 rows, so it is not atomic with
        // respect to concurrent writes to other rows in the same long.
        this.data[pos] = (this.data[pos] & mask) | bit;
    }

    /** {@inheritDoc} */
    @Override
    public void fill(int value) {
        // Any non-zero value sets every bit to 1, including the padding bits beyond chunkSize in
        // the last long.
        if(value == 0) {
            Arrays.fill(this.data, 0);
        } else {
            Arrays.fill(this.data, 0xFFFFFFFFFFFFFFFFL);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {

    }

    /** {@inheritDoc} */
    @Override
    public Runnable destroy() {
        // Nothing special to do
        return ActiveCollector.EMPTY_CLEANER;
    }

    /** {@inheritDoc} */
    @Override
    protected long getOffHeapMemoryUsed() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    protected long getOnHeapMemoryUsed() {
        // Estimated heap size in bytes, made of fixed overheads plus 8 bytes per long. For
        // example, a 100-row chunk has 2 longs and gives 16 + 24 + 8 + 16 = 64.
        long footprint = 16L;

        footprint += 24L;

        // The content of the array
        footprint += 8L + 8L * this.data.length;

        return footprint;
    }

    /**
     * Return true if the given value is not out of the range defined by the chunk.
     *
     * @param value the value
     * @return true if the value can be contained in the chunk, false otherwise.
     */
    @Override
    protected boolean inRange(final int value) {
        // getBoundary is 1, so only 0 and 1 can ever match. Other values return early from the
        // searches.
        return (value >= 0 && value <= getBoundary());
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsEqualTo(
            final Object object,
            final long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int match = (Integer) object;
        if (!inRange(match)) {
            return;
        }

        final long negEpoch = ~epoch;

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                // Rows with a non-negative version are kept. A negative version v is kept only
                // when ~v is greater than epoch, since ~epoch > v is the same test. For example,
                // with epoch 5, v = -7 (~v = 6) is kept and v = -6 (~v = 5) is skipped.
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, rowMapping);
                    if (this.equals(localRow, match)) {
                        outputBitmap.set(chunkBase + chunkRow);
                    }
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, rowMapping);
                    if (this.equals(localRow, match)) {
                        outputBitmap.set(chunkBase + chunkRow);
                        resultSize++;
                        if (resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsEqualTo(
            Object object,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int match = (Integer) object;
        if (!inRange(match)) {
            return;
        }

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(chunkBase + chunkRow);
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsEqualTo(
            Object object,
            IIntIterator intIterator,
            int chunkBase,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int matchInt = (Integer) object;
        if (!inRange(matchInt)) {
            return;
        }

        int chunkLimit = this.getPhysicalSize(rowMapping);
        if (limit == 0) {
            // Find ALL rows
            while (intIterator.hasNext()) {
                // Peek is used before next so that a position belonging to a later chunk is left
                // unconsumed for the caller's next chunk.
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                // Advance only after the bounds check, so the consumed position is the one whose
                // row was just mapped.
                int i = intIterator.next();
                if (this.equals(localRow, matchInt)) {
                    outputBitmap.set(i);
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (this.equals(localRow, matchInt)) {
                    outputBitmap.set(i);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInSet(
            final Set<Object> set,
            final long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        // Only values that pass inRange are kept, which here means 0 and 1. Nulls are dropped
        // because this chunk has no null rows. A non-Integer element fails the cast.
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        // An empty match set can match nothing, so the row scan is skipped entirely.
        if (match.isEmpty()) {
            return;
        }
        final long negEpoch = ~epoch;

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, rowMapping);
                    if (match.contains(this.readInt(localRow))) {
                        outputBitmap.set(chunkBase + chunkRow);
                    }
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion >= 0 || negEpoch > rowVersion) {
                    int localRow = this.localRow(chunkRow, rowMapping);
                    if (match.contains(this.readInt(localRow))) {
                        outputBitmap.set(chunkBase + chunkRow);
                        resultSize++;
                        if (resultSize >= limit) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInSet(
            final Set<Object> set,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(chunkBase + chunkRow);
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInSet(
            final Set<Object> set,
            final IIntIterator intIterator,
            int chunkBase,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }
        int chunkLimit = this.getPhysicalSize(rowMapping);
        if (limit == 0) {
            // Find ALL rows
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                // break and return have the same effect here, because nothing follows the loop.
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    break;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(i);
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    break;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(i);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionEqualTo(
            Object object,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int match = (Integer) object;
        if (!inRange(match)) {
            return;
        }

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                // Only rows with a non-negative version are considered part of the current
                // transaction. The epoch plays no part in this variant.
                if (rowVersion < 0) {
                    // Not in current transaction, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(chunkBase + chunkRow);
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0) {
                    // Not in current transaction, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionEqualTo(
            Object object,
            IChunkLong version,
            final IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int match = (Integer) object;
        if (!inRange(match)) {
            return;
        }

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int index = chunkBase + chunkRow;
                long rowVersion = version.readLong(chunkRow);
                // Deletions are indexed by the global row (chunkBase + chunkRow), not by the row
                // inside the chunk.
                if (rowVersion < 0 || deletions.get(index)) {
                    // Not in current transaction or deleted, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(index);
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int index = chunkBase + chunkRow;
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 || deletions.get(index)) {
                    // Not in current transaction or deleted, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (this.equals(localRow, match)) {
                    outputBitmap.set(index);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionEqualTo(
            Object object,
            IIntIterator intIterator,
            final IBitmap deletions,
            int chunkBase,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        if (object == null) {
            // Cannot store nulls in non-nullable chunk, no need to search for them
            return;
        }
        final int match = (Integer) object;
        if (!inRange(match)) {
            return;
        }

        int chunkLimit = this.getPhysicalSize(rowMapping);
        if (limit == 0) {
            // Find ALL rows
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                // Deletions is read with the global position returned by the iterator, while the
                // value is read through the mapped local row.
                if (!deletions.get(i) && this.equals(localRow, match)) {
                    outputBitmap.set(i);
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (!deletions.get(i) && this.equals(localRow, match)) {
                    outputBitmap.set(i);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionInSet(
            final Set<Object> set,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0) {
                    // Not in current transaction, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(chunkBase + chunkRow);
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0) {
                    // Not in current transaction, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(chunkBase + chunkRow);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionInSet(
            final Set<Object> set,
            IChunkLong version,
            final IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }

        if (limit == 0) {
            // Find ALL rows
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int index = chunkBase + chunkRow;
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 || deletions.get(index)) {
                    // Not in current transaction or deleted, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(index);
                }
            }

        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
                int index = chunkBase + chunkRow;
                long rowVersion = version.readLong(chunkRow);
                if (rowVersion < 0 || deletions.get(index)) {
                    // Not in current transaction or deleted, skip it
                    continue;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                if (match.contains(this.readInt(localRow))) {
                    outputBitmap.set(index);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void findRowsInTransactionInSet(
            final Set<Object> set,
            IIntIterator intIterator,
            final IBitmap deletions,
            int chunkBase,
            IRowMapping rowMapping,
            int limit,
            final IBitmap outputBitmap) {
        final TIntHashSet match = new TIntHashSet(set.size());
        for (Object object : set) {
            if (object != null) {
                int value = (Integer) object;
                if (inRange(value)) {
                    match.add(value);
                }
            }
        }
        if (match.isEmpty()) {
            return;
        }

        int chunkLimit = this.getPhysicalSize(rowMapping);
        if (limit == 0) {
            // Find ALL rows
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (!deletions.get(i) && match.contains(this.readInt(localRow))) {
                    outputBitmap.set(i);
                }
            }
        } else {
            // Find ENOUGH rows
            // If there are already enough matches, cut and return immediately
            int resultSize = outputBitmap.cardinality();
            while (intIterator.hasNext()) {
                int chunkRow = intIterator.peek() - chunkBase;
                if (chunkRow >= chunkLimit) {
                    // End of chunk
                    // No need to set position, as it is either the same chunk or next one, and we
                    // only do int comparisons.
                    return;
                }

                int localRow = this.localRow(chunkRow, rowMapping);
                int i = intIterator.next();
                if (!deletions.get(i) && match.contains(this.readInt(localRow))) {
                    outputBitmap.set(i);
                    resultSize++;
                    if (resultSize >= limit) {
                        return;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> chunkFactory) {
        return new ChunkFactory<>(
                chunkFactory.getChunkAllocator(),
                chunkFactory.isTransient(),
                chunkFactory.getAllocationSettings(),
                (allocator, settings, size) -> allocator
                        .allocateChunkPositiveInteger(size, this.getOrder()));
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The stream layout is the size, then ceil(size / 64) longs. readExternal recomputes the
        // same count from the size, so both sides must keep using computeArrayLength.
        out.writeInt(this.chunkSize);
        for(int i = 0; i < this.data.length; i++) {
            out.writeLong(this.data[i]);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.chunkSize = in.readInt();
        // The array length is derived from the stored size rather than read from the stream, which
        // keeps it consistent with the constructor.
        int length = computeArrayLength(this.chunkSize);
        this.data = new long[length];
        for(int i = 0; i < length; i++) {
            this.data[i] = in.readLong();
        }
    }
}
