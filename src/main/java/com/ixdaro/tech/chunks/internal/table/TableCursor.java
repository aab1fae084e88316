/*
 * Reads the cells of one table row at a time. moveToRow stores the row index, which starts at 0,
 * and every read or null check passes that row together with the requested column position to the
 * table. size reports the column count, not the row count, so positions are column indices. The
 * Lombok annotation generates a static create(table) factory.
 */
package com.ixdaro.tech.chunks.internal.table;

import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "create")
public class TableCursor implements ITableCursor {
    private final ITable table;
    private int currentPosition = 0;

    @Override
    public int size() {
        return table.getColumnCount();
    }

    @Override
    public void moveToRow(int position) {
        // No bounds check is made here; an invalid row shows up only when a read reaches the
        // table.
        this.currentPosition = position;
    }

    @Override
    public boolean isNull(int position) {
        return this.table.isNull(this.currentPosition, position);
    }

    @Override
    public Object read(int position) {
        return this.table.read(this.currentPosition, position);
    }

    @Override
    public boolean readBoolean(int position) {
        return this.table.readBoolean(this.currentPosition, position);
    }

    @Override
    public int readInt(int position) {
        return this.table.readInt(this.currentPosition, position);
    }

    @Override
    public long readLong(int position) {
        return this.table.readLong(this.currentPosition, position);
    }

    @Override
    public double readDouble(int position) {
        return this.table.readDouble(this.currentPosition, position);
    }

    @Override
    public float readFloat(int position) {
        return this.table.readFloat(this.currentPosition, position);
    }
}
