/*
 * Exposes an int chunk through the long chunk contract without copying: every read widens the
 * wrapped chunk's int to long, and every search first narrows the long query back to int before
 * delegating. A query that does not fit in an int is dropped, since no stored int can equal it.
 * Single-value searches then leave the result bitmap untouched, and set searches forward only the
 * values in range. Writes, adds and fills throw, so the wrapper is read-only. Liveness, capacity,
 * null checks and destruction are forwarded to the wrapped chunk.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A wrapper chunk that allows reading a {@link IChunkInteger} as a {@link IChunkLong}.
 */
public class WrapperChunkInteger extends AChunk<Long> implements Serializable, IChunkLong {
    private static final long serialVersionUID = 60_104L;

    /**
     * Holds all the data; the wrapper keeps no cells of its own, which is why reset has nothing to
     * clear.
     */
    protected final IChunkInteger underlying;

    /**
     * @param chunk the chunk to wrap
     */
    public WrapperChunkInteger(IChunkInteger chunk) {
        // The chunk is stored as given and is not checked here; a null chunk only fails when a
        // method first dereferences it.
        this.underlying = chunk;
    }

    @Override
    public boolean isDead() {
        return this.underlying.isDead();
    }

    @Override
    public boolean isNull(int position) {
        return this.underlying.isNull(position);
    }

    @Override
    public Long read(int position) {
        return this.readLong(position);
    }

    @Override
    public float readFloat(int position) {
        // The int widens to long and then to float, which keeps only 24 bits of precision, so
        // 16777217 reads back as 16777216.0f. A double holds every int exactly.
        return this.readLong(position);
    }

    @Override
    public double readDouble(int position) {
        return this.readLong(position);
    }

    @Override
    public long readLong(int position) {
        // Widening keeps the sign, so a stored -1 reads as -1L.
        return this.underlying.readInt(position);
    }

    @Override
    public void write(int position, Object value) {
        // Each mutation entry point throws UnsupportedOperationException naming the runtime class,
        // so a subclass shows its own simple name in the message.
        throw new UnsupportedOperationException(
                "Cannot write 'Object' value into an instance of " + this.getClass()
                        .getSimpleName());
    }

    @Override
    public void writeInt(int position, int value) {
        throw new UnsupportedOperationException(
                "Cannot write 'int' value into an instance of " + this.getClass().getSimpleName());
    }

    @Override
    public void writeLong(int position, long value) {
        throw new UnsupportedOperationException(
                "Cannot write 'long' value into an instance of " + this.getClass()
                        .getSimpleName());
    }

    @Override
    public void addLong(int position, long addedValue) {
        throw new UnsupportedOperationException(
                "Cannot add 'long' value into an instance of " + this.getClass().getSimpleName());
    }

    /**
     * @return the wrapped {@link IChunkInteger}
     */
    public IChunkInteger getUnderlying() {
        return this.underlying;
    }

    @Override
    public int capacity() {
        return this.underlying.capacity();
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        // rowsMapping holds numRows interleaved (source, destination) pairs and so needs at least
        // 2 * numRows entries. For numRows = 2 and [3, 0, 7, 1], row 3 is written to destination
        // row 0 and row 7 to row 1, each as a long.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            final int from = rowsMapping[j++];
            final int to = rowsMapping[j++];
            destination.writeLong(to, destinationColumn, this.readLong(from));
        }
    }

    @Override
    public void reset() {
        // nothing
    }

    @Override
    public Runnable destroy() {
        // Returns the wrapped chunk's cleanup task, so destroying the wrapper destroys the
        // underlying storage.
        return this.underlying.destroy();
    }

    /**
     * Builds a new set rather than editing the caller's, and boxes each kept value as an Integer,
     * the type the wrapped chunk compares. For example, {5L, 2^40} becomes {5}. An empty input
     * gives an empty set, which is still forwarded.
     */
    protected Set<Object> castValues(final Set<Object> objects) {
        final Set<Object> values = new HashSet<>();
        for (final Object o : objects) {
            if (this.canCast(o)) {
                values.add(this.castValue(o));
            }
        }
        return values;
    }

    /**
     * Only meaningful after canCast has accepted the value; otherwise intValue would keep just the
     * low 32 bits.
     */
    protected int castValue(Object object) {
        return ((Long) object).intValue();
    }

    /**
     * Accepts only longs that fit in an int, from -2^31 to 2^31 - 1. A non-Long argument throws
     * ClassCastException, and null throws NullPointerException.
     */
    protected boolean canCast(Object object) {
        long value = (Long) object;
        // For example, -5 and 5 are accepted. 2^31 does not fit in an int and is refused.
        return value == (int) value;
    }

    @Override
    public void findRowsEqualTo(Object value,
            long epoch,
            IChunkLong version,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // A query outside the int range cannot match any stored int, so skipping the delegation
        // leaves result with no rows added.
        if (this.canCast(value)) {
            this.underlying.findRowsEqualTo(
                    this.castValue(value),
                    epoch,
                    version,
                    offset,
                    chunkLimit,
                    mapping,
                    limit,
                    result);
        }
    }

    @Override
    public void findRowsEqualTo(Object value,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (this.canCast(value)) {
            this.underlying.findRowsEqualTo(
                    this.castValue(value),
                    offset,
                    chunkLimit,
                    mapping,
                    limit,
                    result);
        }
    }

    @Override
    public void findRowsEqualTo(Object value,
            IIntIterator filter,
            int offset,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (this.canCast(value)) {
            this.underlying.findRowsEqualTo(
                    this.castValue(value),
                    filter,
                    offset,
                    mapping,
                    limit,
                    result);
        }

    }

    @Override
    public void findRowsInSet(Set<Object> values,
            long epoch,
            IChunkLong version,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // Values outside the int range are filtered out before delegating, so the wrapped chunk
        // sees only comparable ints.
        this.underlying.findRowsInSet(
                this.castValues(values),
                epoch,
                version,
                offset,
                chunkLimit,
                mapping,
                limit,
                result);
    }

    @Override
    public void findRowsInSet(Set<Object> values,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.underlying.findRowsInSet(
                this.castValues(values),
                offset,
                chunkLimit,
                mapping,
                limit,
                result);
    }

    @Override
    public void findRowsInSet(Set<Object> values,
            IIntIterator filter,
            int offset,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.underlying.findRowsInSet(
                this.castValues(values),
                filter,
                offset,
                mapping,
                limit,
                result);
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IChunkLong version,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // Uses the same narrowing rule as the plain searches: an out-of-range value matches
        // nothing, and result stays as passed.
        if (this.canCast(value)) {
            this.underlying.findRowsInTransactionEqualTo(
                    this.castValue(value),
                    version,
                    offset,
                    chunkLimit,
                    mapping,
                    limit,
                    result);
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IChunkLong version,
            IBitmap deletions,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (this.canCast(value)) {
            this.underlying.findRowsInTransactionEqualTo(
                    this.castValue(value),
                    version,
                    deletions,
                    offset,
                    chunkLimit,
                    mapping,
                    limit,
                    result);
        }
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IIntIterator filter,
            IBitmap deletions,
            int offset,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        if (this.canCast(value)) {
            this.underlying.findRowsInTransactionEqualTo(
                    this.castValue(value),
                    filter,
                    deletions,
                    offset,
                    mapping,
                    limit,
                    result);
        }
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IChunkLong version,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // Transactional set searches narrow the same way as the plain ones, so out-of-range values
        // are dropped rather than rejected.
        this.underlying.findRowsInTransactionInSet(
                this.castValues(values),
                version,
                offset,
                chunkLimit,
                mapping,
                limit,
                result);
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IChunkLong version,
            IBitmap deletions,
            int offset,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.underlying.findRowsInTransactionInSet(
                this.castValues(values),
                version,
                deletions,
                offset,
                chunkLimit,
                mapping,
                limit,
                result);
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IIntIterator filter,
            IBitmap deletions,
            int offset,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.underlying.findRowsInTransactionInSet(
                this.castValues(values),
                filter,
                deletions,
                offset,
                mapping,
                limit,
                result);
    }

    @Override
    public IChunk<Long> compress(final IRowMapping mapping,
            final int[] arrayMapping,
            final int newChunkSize,
            final IChunkFactory<Long> defaultChunkCreator) {
        // Compression reads through this wrapper's long view, so the compressed chunk is built
        // from widened long values.
        return ChunkCompressionUtil.compressChunkLong(
                this,
                mapping,
                arrayMapping,
                newChunkSize,
                defaultChunkCreator);
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        // Reports the wrapper's own fixed footprint and attaches the wrapped chunk's statistic as
        // a child, so the underlying memory is counted once, under the child.
        return new ChunkStatistic.Builder().withName("Chunk")
                .withCreatorClasses(this.getClass())
                .withMemoryFootPrint(this.getOffHeapMemoryUsed(), this.getOnHeapMemoryUsed())
                .withAttribute("chunkId", this.getChunkId())
                .withAttribute("length", 0)
                .withChildren(this.underlying.getMemoryStatistic(blockIdsCollector))
                .build();
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // A fixed estimate for the wrapper object alone; it owns no off-heap memory.
        return 24L;
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        return 0;
    }

    @Override
    public void fill(long value) {
        throw new UnsupportedOperationException(
                "Cannot fill an instance of " + this.getClass().getSimpleName());
    }

    @Override
    public boolean equals(int position, long value) {
        // The long is range-checked first, so for value 2^31 the result is false without
        // consulting the wrapped chunk, which only compares ints.
        return this.canCast(value) && this.underlying.equals(position, this.castValue(value));
    }
}
