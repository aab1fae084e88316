/*
 * Presents several columnar tables side by side as one table. The constructor numbers every column
 * of every table in sequence and records, for each global index, which table owns it and its index
 * there. Each read then forwards the row number unchanged, with the translated column, to that
 * table. Column names must be unique across all wrapped tables.
 */
package com.ixdaro.tech.chunks.internal.column.impl;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Class exposing the columns of several tables as if it was the content of one. The tables are essentially concatenated horizontally. */
public class MultiColumnarTableWrapper implements IColumnarTable {

	private final IColumnarTable[] underlyings;
	private final List<String> columnNames;
	/**
	 * tableIndex[c] and indexInTable[c] together locate global column c; example: tables with 2
	 * and 3 columns give tableIndex {0,0,1,1,1} and indexInTable {0,1,0,1,2}, so global column 3
	 * is column 1 of the second table.
	 */
	private final int[] tableIndex;
	private final int[] indexInTable;
	
	public MultiColumnarTableWrapper(IColumnarTable... underlyings) {
		this.underlyings = underlyings;
		// Names are checked first, so duplicates throw before any mapping is built.
		this.columnNames = createColumnNames(underlyings);
		List<Integer> tableIndex = new ArrayList<>();
		List<Integer> indexInTable = new ArrayList<>();
		for(int i = 0; i < underlyings.length; i++) {
			IColumnarTable table = underlyings[i];
			for(int c = 0; c < table.getColumnNames().size(); c++) {
				tableIndex.add(i);
				indexInTable.add(c);
			}
		}
		
		this.tableIndex = tableIndex.stream().mapToInt(Integer::intValue).toArray();
		this.indexInTable = indexInTable.stream().mapToInt(Integer::intValue).toArray();
	}
	
	@Override
	public int getColumnCount() {
		// Summed on each call rather than cached.
		int count = 0;
		for(var underlying : underlyings) {
			count += underlying.getColumnCount();
		}
		return count;
	}

	@Override
	public boolean isNull(int row, int column) {
		return table(column).isNull(row, indexInTable[column]);
	}

	@Override
	public Object read(int row, int column) {
		return table(column).read(row, indexInTable[column]);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return table(column).readBoolean(row, indexInTable[column]);
	}

	@Override
	public int readInt(int row, int column) {
		return table(column).readInt(row, indexInTable[column]);
	}

	@Override
	public long readLong(int row, int column) {
		return table(column).readLong(row, indexInTable[column]);
	}

	@Override
	public double readDouble(int row, int column) {
		return table(column).readDouble(row, indexInTable[column]);
	}
	
	@Override
	public float readFloat(int row, int column) {
		return table(column).readFloat(row, indexInTable[column]);
	}

	@Override
	public List<String> getColumnNames() {
		return this.columnNames;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Returns -1 for a name no table has; since names are unique, the first match is the only
		// one.
		return this.columnNames.indexOf(columnName);
	}

	@Override
	public IArray getColumn(int columnIndex) {
		return table(columnIndex).getColumn(indexInTable[columnIndex]);
	}

	protected IColumnarTable table(int columnIndex) {
		return this.underlyings[this.tableIndex[columnIndex]];
	}
	
	protected static List<String> createColumnNames(IColumnarTable[] tables) {
		LinkedHashSet<String> columnNames = new LinkedHashSet<>();
		for(IColumnarTable table :tables) {
			for(String column : table.getColumnNames()) {
				if(!columnNames.add(column)) {
					throw new IllegalArgumentException("Cannot wrap several columns with the same name " + column);
				}
			}
		}
		// The returned list is unmodifiable and keeps table order, then column order within each
		// table.
		return List.copyOf(columnNames);
	}
}
