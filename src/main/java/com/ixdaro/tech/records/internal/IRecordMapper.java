package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Interface to be implemented to provide translation of an {@link IRecordReader} into another one.
 * <p>
 * Allow refactoring between fields (create, merge, etc).
 */
public interface IRecordMapper extends IRecordReader {

    /**
     * Sets the given {@link IRecordReader} to be used as source and returns itself.
     *
     * @param newUnderlying the underlying reader to be read from.
     * @return this mapper.
     */
    IRecordMapper setUnderlying(IRecordReader newUnderlying);

}
