/*
 * Stores each row as an int position into a dictionary and decodes rows back into keys on read.
 * Writes store the position as given, so a caller must first map a key to its position. Every read
 * does two lookups: the row gives a position from intChunk, and that position gives the key from
 * the dictionary. The searches, reset, destroy and capacity calls are passed straight to intChunk.
 * They therefore work on stored positions, not on decoded keys. The dictionary is read here but
 * never reset or destroyed.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;

public class ChunkDictionary<K> extends AChunk<K> {

    /**
     * Decodes positions into keys. It is received from the constructor and may be shared with
     * other chunks, so this class only reads from it.
     */
    protected final IDictionary<K> dictionary;
    /**
     * Holds one dictionary position per row and is the only storage this chunk writes to.
     */
    protected final IChunkInteger intChunk;

    /**
     * Both arguments are kept as given, and no position in intChunk is checked against the
     * dictionary's size.
     */
    public ChunkDictionary(final IDictionary<K> dic, final IChunkInteger intChunk) {
        super();
        this.dictionary = dic;
        this.intChunk = intChunk;
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public int getBindingType() {
        return 48;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public void write(int position, Object value) {
        // The value must be an Integer position, not a key. Any other type fails the cast, and a
        // null fails when unboxed.
        writeInt(position, (Integer) value);
    }

    @Override
    public void writeInt(int position, int value) {
        this.intChunk.writeInt(position, value);
    }

    @Override
    public void writeFromCell(int position, IReadableCell cell) {
        // The cell's int is stored as a position without being translated through the dictionary.
        writeInt(position, cell.readInt());
    }

    @Override
    public boolean isNull(int position) {
        // A row counts as null when the dictionary returns null for its stored position, so the
        // result depends on how the dictionary reads that position.
        return read(position) == null;
    }

    @Override
    public boolean readBoolean(int position) {
        // Works only when the dictionary holds Boolean keys; any other key type fails the cast.
        return (Boolean) this.dictionary.read(this.intChunk.readInt(position));
    }

    @Override
    public int readInt(int position) {
        // The key is narrowed through Number, so it is truncated like any Java narrowing. For
        // example, a long key 4294967301 read here becomes 5, and a null key throws when intValue
        // is called.
        return ((Number) this.dictionary.read(this.intChunk.readInt(position))).intValue();
    }

    @Override
    public long readLong(int position) {
        return ((Number) this.dictionary.read(this.intChunk.readInt(position))).longValue();
    }

    @Override
    public double readDouble(int position) {
        return ((Number) this.dictionary.read(this.intChunk.readInt(position))).doubleValue();
    }

    @Override
    public float readFloat(int position) {
        return ((Number) this.dictionary.read(this.intChunk.readInt(position))).floatValue();
    }

    @Override
    public void copyInto(int position, ICellWriter cell) {
        // Read the int from the key chunk
        final int dictionaryPosition = this.intChunk.readInt(position);
        // Copy the value from the dictionary at the position read in the chunk to the writable cell
        this.dictionary.copyInto(dictionaryPosition, cell);

    }

    @Override
    public int capacity() {
        // Gives the row capacity of intChunk; the number of distinct keys in the dictionary plays
        // no part.
        return this.intChunk.capacity();
    }


    @Override
    public K read(final int position) {
        return this.dictionary.read(this.intChunk.readInt(position));
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping,
            int numRows) {
        // Rows cannot be copied into another table from this chunk.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        // Clears only the stored positions; the dictionary's keys stay in place.
        this.intChunk.reset();
    }

    @Override
    public Runnable destroy() {
        // Releasing this chunk frees only intChunk's resources, because the dictionary is left to
        // whoever owns it.
        return this.intChunk.destroy();
    }

    @Override
    public AMemoryStatistic getMemoryStatistic(
            IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        // The on-heap figure is only this object's shell. The dictionary's and intChunk's memory
        // are reported as child statistics, so they are not counted twice.
        return new ChunkStatistic.Builder().withName("Chunk")
                .withCreatorClasses(getClass())
                // no offHeapMemory
                .withMemoryFootPrint(0L, this.getShallowOnHeap())
                .withChildren(AMemoryStatistic.checkType(this.dictionary.getMemoryStatistic()),
                        this.intChunk.getMemoryStatistic(blockIdsCollector))
                .withAttribute("chunkId", this.getChunkId())
                .withAttribute("length", 0).build();
    }

    /**
     * Totals 32 bytes: 16 for the object header plus 8 for each of the two references.
     */
    protected long getShallowOnHeap() {
        // Object header, then 8B for the reference on the dictionary & chunk
        long footprint = 16L;
        footprint += 8L;
        footprint += 8L;
        return footprint;
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // Off-heap use is the sum of both children's retained off-heap memory, because this chunk
        // allocates none of its own.
        return this.intChunk.getMemoryStatistic().getRetainedOffHeap()
                + this.dictionary.getMemoryStatistic().getRetainedOffHeap();
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Totals 32 bytes plus the retained on-heap memory of intChunk and of the dictionary.
        long footprint = this.getShallowOnHeap();
        footprint += this.intChunk.getMemoryStatistic().getRetainedOnHeap();
        footprint += this.dictionary.getMemoryStatistic().getRetainedOnHeap();
        return footprint;
    }

    @Override
    public void findRowsEqualTo(Object value,
            long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // The value is compared with the stored ints, so it must already be a dictionary position
        // rather than a key.
        this.intChunk.findRowsEqualTo(value, epoch, version, chunkBase, chunkLimit, mapping, limit,
                result);
    }

    @Override
    public void findRowsEqualTo(Object value,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsEqualTo(value, chunkBase, chunkLimit, mapping, limit, result);
    }


    @Override
    public void findRowsEqualTo(Object value,
            IIntIterator filter,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsEqualTo(value, filter, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(Set<Object> values,
            long epoch,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // As with equality, each member of the set is matched against stored positions, so keys
        // must be mapped to their positions beforehand.
        this.intChunk.findRowsInSet(values, epoch, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(Set<Object> values,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInSet(values, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(Set<Object> values,
            IIntIterator filter,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInSet(values, filter, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        // Transactional searches also go straight to intChunk, which handles the version and
        // deletion bitmaps. Values here are positions as well.
        this.intChunk.findRowsInTransactionEqualTo(value, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IChunkLong version,
            IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInTransactionEqualTo(value, version, deletions, chunkBase, chunkLimit, mapping, limit,
                result);
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value,
            IIntIterator filter,
            IBitmap deletions,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInTransactionEqualTo(value, filter, deletions, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IChunkLong version,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInTransactionInSet(values, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IChunkLong version,
            IBitmap deletions,
            int chunkBase,
            int chunkLimit,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInTransactionInSet(values, version, deletions, chunkBase, chunkLimit, mapping, limit,
                result);
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values,
            IIntIterator filter,
            IBitmap deletions,
            int chunkBase,
            IRowMapping mapping,
            int limit,
            IBitmap result) {
        this.intChunk.findRowsInTransactionInSet(values, filter, deletions, chunkBase, mapping, limit, result);
    }

    @Override
    public IChunk<K> compress(IRowMapping mapping,
            int[] arrayMapping,
            int newChunkSize,
            IChunkFactory<K> defaultChunkCreator) {
        // Compressed rows are written by the creator that getChunkCreatorForSparse derives from
        // the default one, not by the default creator itself.
        return sparseChunkCompression(
                mapping,
                arrayMapping,
                newChunkSize,
                getChunkCreatorForSparse(defaultChunkCreator));
    }
}
