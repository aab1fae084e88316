package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecordBlock;

/**
 * Improves the {@link IRecordBlock} interface with byte specific methods.
 */
public interface IByteRecordBlock extends IRecordBlock<IByteRecord> {

    /**
     * Returns all data of this store as a byte array. The returned array must only be read from,
     * its values must not be changed.
     * @return all data of this store; not a copy
     */
    byte[] getPrimitiveData(); // SONAR - Returning 'byte[]' may expose an internal array, change access modifier, or return a copy instead

    /**
     * @return all nullFlags of this store.
     * The returned array must only be read from, its values must not be changed.
     */
    byte[] getNullFlags(); // SONAR - Returning 'byte[]' may expose an internal array, change access modifier, or return a copy instead

    /**
     * @return all data of this store.
     */
    Object[] getObjectData(); // SONAR - Returning 'Object[]' may expose an internal array, change access modifier, or return a copy instead

}
