package com.ixdaro.tech.records.api;

import java.util.Iterator;

import lombok.NonNull;

/**
 * Object a record set is gotten from. It allows moving over the data set with an <code>hasNext()/next()</code>
 * pattern.
 *
 */
public interface ICursor extends Iterable<IRecordReader>, AutoCloseable {

    /** The row index when {@link #next()} was not called yet. */
    int NOT_STARTED = -1;

    /**
     * @return <code>true</code> if the data set has 1+ further row, <code>false</code> otherwise.
     */
    boolean hasNext();

    /** Moves the cursor to the next row. */
    boolean next();

    /** @return the current row index the cursor is on. It is {@link #NOT_STARTED} before {@link #next()} was called once. */
    int getCurrentRow();

    /**
     * @return the record format of the record returned by {@link #getRecord()}
     */
    IRecordFormat getRecordFormat();

    /**
     * Get the record of data set on the current row.
     *
     * @return the values corresponding to the current row, <code>null</code> if {@link #next()} was not called yet.
     * @see #getRecordFormat()
     */
    IRecordReader getRecord();

    /**
     * Transfers the current row into the given acceptor.
     *
     * @param acceptor the {@link IRecordBlock} receiving the row.
     * @param columns  list of column ids to transfer <b>into</b> the {@link IWritableRecordBlock}
     * @param row      the row into which to write the row if the {@link IWritableRecordBlock}.
     * @return the row index at which the data was written.
     */
    int transfer(IWritableRecordBlock<? extends IRecordReader> acceptor, int[] columns, int row);

    /**
     * @return an iterator over the cursor. Stopping in the middle of the iterator will force the cursor to move to the
     * end.
     * @see #next()
     */
    @Override
    @NonNull
    Iterator<IRecordReader> iterator();

    /** Closes the cursor and frees data it might hold. Does not close the parent recordset */
    @Override
    void close();
}
