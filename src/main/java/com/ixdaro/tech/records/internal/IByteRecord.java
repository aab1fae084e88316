package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.records.api.IRecord;

/**
 * Defines byte records.
 * Improves the {@link IRecord} interface with byte specific methods.
 */
public interface IByteRecord extends IRecord {

    /** @return the array of primitive data where the values of the values are located. */
    byte[] getPrimitiveData(); // SONAR - Returning 'byte[]' may expose an internal array, change access modifier, or return a copy instead

    /** @return the position of the first primitive value. */
    int getPrimitiveDataOffset();

    /** @return the array of null flags (1 bit per value). */
    byte[] getNullFlags();

    /** @return the position of the first null flag. */
    int getNullFlagsOffset();

    /** @return the array of object data where the values of the values are located. */
    Object[] getObjectData(); // SONAR - Returning 'Object[]' may expose an internal array, change access modifier, or return a copy instead

    /** @return the position of the first object value. */
    int getObjectDataOffset();

}
