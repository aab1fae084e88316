package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.table.IWritableTable;

/**
 * An {@link IRecordBlock} where values can be written.
 * 
 * <p>
 * Provides methods to copy values from any {@link IRecordReader record}.
 *
 * @param <RecordT> The specific type of {@link IRecordReader} this column implementations works with.
 *
 */
public interface IWritableRecordBlock<RecordT extends IRecordReader> extends IRecordBlock<RecordT>, IWritableTable {

    /**
     * Increase the capacity of this block to be at least as large as given size.
     * <p>
     * If the capacity is already superior or equals to the expected one, call will have no effect.
     *
     * @param capacity the new expected capacity of this block.
     */
    void ensureCapacity(final int capacity);

    /**
     * @return the capacity of the block, that is the maximum number of records this block can hold.
     */
    int getCapacity();

    /**
     * Resets the state of this table. Afterwards, this table will appear like a newly created table, but will have the
     * same size, format, etc. In particular, the capacity and configuration of the table will stay the same.
     */
    void clear();

    /**
     * Copy data from a {@link IRecordReader record} into this record set at a given row. The column the
     * {@link IRecordReader record} data are copied to, are given by column ids being passed to this method. All other
     * columns in this record set are not modified.
     *
     * @param value        the {@link IRecordReader Record} whose fields will be copied into this block.
     * @param valueIds     list of field ids of the record to write. Can be null to copy all the fields in the given
     *                     order.
     * @param position     the row position to write to
     * @param tableColumns list of column ids to of this {@link IRecordBlock} the values are copied to. Must have the
     *                     same size as the given {@link IRecordReader}.
     */
    void copy(final IRecordReader value, final int[] valueIds, final int position, final int[] tableColumns);

    /**
     * Notifies some optional listeners that some data at a given position will be set/modified.
     *
     * @param position the row position that will be written to
     */
    void writeStarted(final int position);

    /**
     * Notifies some optional listeners that some data at a given position has been set/modified.
     *
     * @param position the row position whose record has been written to
     */
    void writeComplete(final int position);
    
    /**
     * Redeclared without a body, so every writable block must supply its own single-cell write for
     * a row and column.
     */
    @Override
    void write(int rows, int column, Object value);

}
