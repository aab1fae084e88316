/*
 * Presents one row of a ChunkSet as an IArrayReader: positions are column indexes and every read
 * forwards to the chunk set with the fixed row. The Lombok-generated constructor takes the row
 * first and then the chunk set, following field order. Only references are held, so later writes
 * to that row of the chunk set show through the view.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import lombok.AllArgsConstructor;

/**
 * Simple wrapper of a single record/row from a {@link ChunkSet}.
 */
@AllArgsConstructor
public class ChunkSetRecordView implements IArrayReader {

    //--- Attributes ---------------------------------------------------------

    private final int row;
    /**
     * The view reads from this chunk set on each call instead of holding copied values.
     */
    private final ChunkSet chunkSet;


    //--- Implementation of IArrayReader -------------------------------------

    @Override
    public int size() {
        // Counts the chunk set's columns, not its rows.
        return this.chunkSet.getColumnCount();
    }

    @Override
    public boolean isNull(int position) {
        return this.chunkSet.isNull(this.row,position);
    }

    @Override
    public Object read(int position) {
        return this.chunkSet.read(this.row, position);
    }

    @Override
    public boolean readBoolean(final int position) {
        return this.chunkSet.readBoolean(this.row, position);
    }


    @Override
    public int readInt(final int position) {
        return this.chunkSet.readInt(this.row, position);
    }

    @Override
    public long readLong(final int position) {
        return this.chunkSet.readLong(this.row, position);
    }

    @Override
    public float readFloat(final int position) {
        return this.chunkSet.readFloat(this.row, position);
    }

    @Override
    public double readDouble(final int position) {
        return this.chunkSet.readDouble(this.row, position);
    }

    @Override
    public IVector readVector(final int position) {
        // Vector reads forward the same way as the scalar reads above.
        return this.chunkSet.readVector(this.row, position);
    }

}
