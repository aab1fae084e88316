/*
 * Reads the values of one row across a fixed array of column chunks, translating a logical row
 * into a physical row through a row mapping. moveToRow must run before reads, since until then
 * every read uses physical row 0. Each read position indexes the chunk array, so one cursor serves
 * all columns of the current row.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

public class ChunkSetCursor implements ITableCursor {

	protected final IChunk<?>[] underlyingChunks;

	private final IRowMapping mapping;

	/**
	 * Set only by moveToRow and shared by every read until the next move.
	 */
	private int physicalRow;

	public ChunkSetCursor(final IChunk<?>[] underlyingChunks, final IRowMapping mapping) {
		this.underlyingChunks = underlyingChunks;
		this.mapping = mapping;
	}

	@Override
	public int size() {
		// Counts chunks, that is readable positions, not rows.
		return this.underlyingChunks.length;
	}

	@Override
	public void moveToRow(int row) {
		this.physicalRow = this.mapping.get(row);
	}

	@Override
	public boolean isNull(int position) {
		return this.underlyingChunks[position].isNull(physicalRow);
	}

	@Override
	public Object read(int position) {
		return this.underlyingChunks[position].read(physicalRow);
	}
	
	@Override
	public boolean readBoolean(int position) {
		return this.underlyingChunks[position].readBoolean(physicalRow);
	}

	@Override
	public int readInt(int position) {
		return this.underlyingChunks[position].readInt(physicalRow);
	}

	@Override
	public long readLong(int position) {
		return this.underlyingChunks[position].readLong(physicalRow);
	}

	@Override
	public double readDouble(int position) {
		return this.underlyingChunks[position].readDouble(physicalRow);
	}

	@Override
	public float readFloat(int position) {
		return this.underlyingChunks[position].readFloat(physicalRow);
	}

}
