package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

/**
 * The content of a table at a version of the database: the rows of its {@link TableStore} that the
 * version holds, and the index of these rows by key. Immutable once built.
 */
final class TableVersion {

	/** The store holding the rows. */
	final TableStore store;

	/** The rows of the store held by this version. */
	private final IBitmap rows;

	/** The number of rows held. */
	final int size;

	/** The row of each key, for a table with key fields. */
	final Map<List<Object>, Integer> keyIndex;

	/** The indexes of the rows by the values of other fields, built on first use by the joins. */
	private final Map<List<String>, Map<List<Object>, Integer>> fieldIndexes = new ConcurrentHashMap<>();

	/**
	 * Creates a version of a table.
	 *
	 * @param store the store holding the rows
	 * @param rows the rows held
	 * @param keyIndex the row of each key
	 */
	TableVersion(final TableStore store, final IBitmap rows, final Map<List<Object>, Integer> keyIndex) {
		this.store = store;
		this.rows = rows;
		// Counted once; the rows never change after construction.
		this.size = rows.cardinality();
		this.keyIndex = keyIndex;
	}

	/**
	 * @param store a store
	 * @return the empty version of a table in the store
	 */
	static TableVersion empty(final TableStore store) {
		// With an empty key index, a lookup by the key fields finds no row and returns -1.
		return new TableVersion(store, new Bitmap(), Map.of());
	}

	/**
	 * @return the table
	 */
	DataTable table() {
		return this.store.table;
	}

	/**
	 * Calls the action on each row held, in increasing order.
	 *
	 * @param action the action
	 */
	void forEachRow(final IntConsumer action) {
		final IBitmapIterator it = this.rows.getIterator();
		while (it.hasNext()) {
			action.accept(it.next());
		}
	}

	/**
	 * @param row a row held
	 * @return the key of the row, in the order of the key fields
	 */
	List<Object> keyOf(final int row) {
		final List<String> keyFields = table().getKeyFieldNames();
		final Object[] key = new Object[keyFields.size()];
		for (int i = 0; i < key.length; i++) {
			// Values are in the order of the key fields, which is the order keyIndex expects.
			key[i] = this.store.read(row, table().getFieldIndex(keyFields.get(i)));
		}
		return Arrays.asList(key);
	}

	/**
	 * Finds the row whose fields have the given values, as a join does from its source row.
	 *
	 * @param fieldNames the fields
	 * @param values their values
	 * @return the first row holding these values, -1 if none
	 */
	int find(final List<String> fieldNames, final List<Object> values) {
		// The key index is used only when the fields equal the key fields in the same order. Any
		// other list gets its own cached index: ["a","b"] and ["b","a"] are two different indexes.
		final Map<List<Object>, Integer> index = fieldNames.equals(table().getKeyFieldNames())
				? this.keyIndex
				: this.fieldIndexes.computeIfAbsent(fieldNames, this::buildIndex);
		// Keys are compared element by element with equals, so Integer 1 and Long 1L are different
		// keys.
		final Integer row = index.get(values);
		return row == null ? -1 : row;
	}

	private Map<List<Object>, Integer> buildIndex(final List<String> fieldNames) {
		final int[] columns = fieldNames.stream().mapToInt(f -> table().getFieldIndex(f)).toArray();
		final Map<List<Object>, Integer> index = new HashMap<>();
		forEachRow(row -> {
			final Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = this.store.read(row, columns[i]);
			}
			// Rows are visited in increasing order and putIfAbsent keeps the first, so among
			// duplicate values the lowest row wins.
			index.putIfAbsent(Arrays.asList(values), row);
		});
		return index;
	}
}
