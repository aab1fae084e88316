package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.table.ITable;

/**
 * Mutable version of {@link IRecord}. Its values can be modified through the {@link IArrayWriter} methods.
 *
 */
public interface IWritableRecord extends IRecord, IArrayWriter {

    /**
     * Transfers a sequence of fields from a table row to a record.
     *
     * @param source    the source table
     * @param row       the source row
     * @param fieldIds  the mapping between {@link IRecordFormat record fields} and {@link ITable table columns}:
     *                  fieldIds[i] is the identifier of the table column to be written into the ith field of this record.
     */
    default void transferFromTable(
            final ITable source,
            final int row,
            final int[] fieldIds
    ) {
        // Record field j receives table column fieldIds[j]; e.g. fieldIds {2, 0} writes column 2
        // into field 0 and column 0 into field 1. The array length sets how many fields are
        // written.
        for (int j = 0; j < fieldIds.length; j++) {
            final int columnId = fieldIds[j];
            // Each value is written as read from the table, with no type conversion here.
            this.write(j, source.read(row, columnId));
        }
    }

}
