package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.util.Set;

/**
 * A {@link IChunk chunk} that stores no data.
 * @param <K>Encapsulated chunk value types.
 */
public final class EmptyChunk<K> extends AChunk<K> implements IDecoratedArray<Object> {

    @Override
    public int capacity() {
        // Holds no rows, so every position reads as null and every write throws.
        return 0;
    }
    
    @Override
    public int getBindingType() {
        // Binding type value used by consumers to choose how to read this chunk.
        return 128;
    }

    @Override
    public boolean isNull(int position) {
        return true;
    }
    
    @Override
    public boolean isPrimitive() {
    	return false;
    }
    
    @Override
    public boolean isDead() {
        // Never dead, so a column never treats it as discarded or replaces it with a tombstone.
        return false;
    }

    @Override
    public K read(int position) {
        return null;
    }

    @Override
    public void copyInto(int position, ICellWriter cell) {
        // Every position is null, so the cell receives a null rather than a value.
        cell.writeNull();
    }
    
    @Override
    public Object getDecoratedValue(int position) {
        return null;
    }

    @Override
    public void write(int position, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeFromCell(int position, IReadableCell cell) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDecoratedValue(int position, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // Stores nothing, so memory reports count zero for it however often it is shared.
        return 0;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        return 0;
    }

    // Singleton
    private static final EmptyChunk singleton = new EmptyChunk();

    public static <T> IChunk<T> getSingleton() {
        // One stateless instance serves all value types; the unchecked cast holds because nothing
        // is ever stored.
        return (IChunk<T>) singleton;
    }

    @Override
    public void reset() {
        // Does nothing as there is no data
    }

    @Override
    public Runnable destroy() {
        // local chunk nothing to do here
        return ActiveCollector.EMPTY_CLEANER;
    }

    @Override
    public void transfer(IWritableTable destinationTable, int columnIndex, int[] rows, int n) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void findRowsEqualTo(Object value, long epoch, IChunkLong targetVersionArray, int fromInclusive, int toExclusive, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsEqualTo(Object value, int fromInclusive, int toExclusive, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsEqualTo(Object value, IIntIterator keys, int size, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }

    @Override
    public void findRowsInSet(Set<Object> values, long epoch, IChunkLong targetVersionArray, int fromInclusive, int toExclusive, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInSet(Set<Object> values, int fromInclusive, int toExclusive, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInSet(Set<Object> values, IIntIterator keys, int size, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }

    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong targetVersionArray, int fromInclusive, int toExcluded, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInTransactionEqualTo(Object value, IChunkLong targetVersionArray, IBitmap initiallyDeletedKeys, int fromInclusive, int toExcluded, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInTransactionEqualTo(Object value, IIntIterator keys, IBitmap initiallyDeletedKeys, int size, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }

    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong targetVersionArray, int fromInclusive, int toExcluded, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IChunkLong targetVersionArray, IBitmap initiallyDeletedKeys, int fromInclusive, int toExcluded, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }
    @Override
    public void findRowsInTransactionInSet(Set<Object> values, IIntIterator keys, IBitmap initiallyDeletedKeys, int size, IRowMapping rows, int internalOffset, IBitmap result) {
        // Does nothing as there is no data
    }

    @Override
    public IChunk<K> compress(IRowMapping rowCompressed, int[] rowMapping, int targetChunkSize, IChunkFactory<K> fallback) {
        // local chunk nothing to do here
        return this;
    }
}
