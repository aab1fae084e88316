package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;

import java.util.Collections;
import java.util.List;

/**
 * Object holding a set of chunks with names attached to each one.
 */
public class NamedChunkSet extends ChunkSet implements IColumnarTable {

	/** The column names. */
	private final List<String> columnNames;

	/** Create an empty {@link NamedChunkSet}. */
	public NamedChunkSet() {
		// This empty list cannot be modified, and getColumnIndex returns -1 for every name.
		this.columnNames = Collections.emptyList();
	}

	/**
	 * Constructor.
	 *
	 * @param columnNames
	 *            column names
	 * @param chunkFactories
	 *            chunk factories
	 * @param chunkSize
	 *            chunk size
	 */
	public NamedChunkSet(List<String> columnNames, IChunkFactory<?>[] chunkFactories, int chunkSize) {
		// The number of columns is taken from the names, so the names and the factories are
		// expected to have the same length.
		super(chunkFactories, chunkSize, columnNames.size());
		this.columnNames = columnNames;
	}

	@Override
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// This is a linear search; it returns -1 when the name is absent and the first match when
		// a name is duplicated.
		return this.columnNames.indexOf(columnName);
	}

}
