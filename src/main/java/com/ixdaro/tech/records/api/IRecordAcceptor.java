package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;

/**
 * Interface to implemented to accept some records from a given {@link IRecordReader}.
 * <p>
 * Methods {@link #transferStarted(int)} and {@link #transferComplete()} will be called before and after data transfer.
 *
 */
public interface IRecordAcceptor extends IArrayWriter {

    /**
     * Indicates that the data transfer starts.
     *
     * @param transferLength the number of rows that should be transferred.
     */
    void transferStarted(final int transferLength);

    /** Indicated that the data transfer is complete. */
    void transferComplete();

}
