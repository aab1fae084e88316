package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Format for records which keys are extracted from another record.
 *
 */
public interface IKeyRecordFormat extends IRecordFormat{

    /**
     * @param source the record to extract key from.
     * @return the key of the given record as an {@link IRecord}.
     */
    IRecord extractKey(IRecord source);
}
