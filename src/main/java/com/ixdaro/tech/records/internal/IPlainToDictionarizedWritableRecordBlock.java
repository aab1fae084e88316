package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.chunks.api.table.ITableWithDefaultValueWriter;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * An {@link IWritableRecordBlock} where the given data might have to be dictionarized before put in the table.
 * It also allows writing default values through {@link ITableWithDefaultValueWriter}.
 *
 * @param <RecordT> the specific {@link IRecordReader} to write into this writer.
 *
 */
public interface IPlainToDictionarizedWritableRecordBlock<RecordT extends IRecordReader> extends IWritableRecordBlock<RecordT>, ITableWithDefaultValueWriter {

    /**
     * Sets the given size on the blocks.
     *
     * <p>
     * It is an invalid size if the new size is inferior to at least one of the column sizes.
     *
     * @param newSize the new size of the block.
     */
    void setSize(int newSize);

    /**
     * Writes to this block raise no notifications, so any listener hooked to writeStarted or
     * writeComplete is never called unless an implementation overrides these.
     */
    @Override
    default void writeStarted(int position) {
        // Do nothing
    }

    /**
     * Left empty together with writeStarted, so the before and after notices stay balanced: both
     * are no-ops unless an implementation overrides them.
     */
    @Override
    default void writeComplete(int position) {
        // Do nothing
    }

}
