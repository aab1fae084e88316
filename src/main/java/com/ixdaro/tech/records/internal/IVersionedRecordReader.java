package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Interface to expose the version of a record.
 *
 */
public interface IVersionedRecordReader extends IRecordReader {

    /** @return the version with which this record was acquired/created */
    long getVersion();

}
