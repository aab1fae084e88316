package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Improves the {@link IRecordFormat} interface with byte specific methods.
 */
public interface IByteRecordFormat extends IRecordFormat {

    /**
     * @param initialValues the initial values of the stored fields.
     *                      Expected to match {@link IByteRecordFormat}.
     * @return a new {@link IByteRecord} with the wanted content.
     */
    @Override
    IByteRecord newRecord(final Object... initialValues);

}
