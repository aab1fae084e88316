package com.ixdaro.tech.records.internal;

import com.ixdaro.tech.chunks.api.table.ITableWithDefaultValueWriter;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * Improves the {@link IWritableRecordBlock} interface with byte specific methods.
 */
public interface IWritableByteRecordBlock extends IByteRecordBlock, IWritableRecordBlock<IByteRecord>,
        ITableWithDefaultValueWriter {

}
