package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.records.api.IWritableRecord;

/**
 * Improves the {@link IWritableRecord} interface with byte specific methods.
 */
public interface IWritableByteRecord extends IWritableRecord, IByteRecord, IWritableArray {
}
