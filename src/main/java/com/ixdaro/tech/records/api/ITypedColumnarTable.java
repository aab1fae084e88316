package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.table.IColumnarTable;

/**
 * Adds methods to be able to know the type of the columns of a {@link IColumnarTable}.
 *
 */
public interface ITypedColumnarTable extends IColumnarTable {

    /**
     * @param columnIndex the column index to get the type of.
     * @return the type corresponding to the given column index.
     */
    int getType(final int columnIndex);

}
