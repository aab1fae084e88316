package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * {@link IRecordReader} on a set of records.
 */
public interface IRecordSetReader extends IRecordReader {

    /**
     * Sets the current row.
     *
     * @param newRow - the new row.
     */
    void setRow(int newRow);

}
