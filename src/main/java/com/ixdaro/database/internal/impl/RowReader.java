package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the fields reached from the rows of a base table, at a version of the database. Moved from
 * row to row; the joined rows of the current row are found once and kept until the next move.
 */
final class RowReader {

	/** The content of the tables at the version read. */
	private final Map<String, TableVersion> tables;

	/** The content of the base table. */
	final TableVersion base;

	/** The row of the base table. */
	private int row = -1;

	/** The row reached by each join path from the current row, -1 when no row is reached. */
	private final Map<JoinPath, Integer> joinedRows = new HashMap<>();

	/**
	 * @param tables the content of the tables at the version read
	 * @param baseTable the base table
	 */
	RowReader(final Map<String, TableVersion> tables, final String baseTable) {
		this.tables = tables;
		this.base = tables.get(baseTable);
	}

	/**
	 * Moves to a row of the base table.
	 *
	 * @param row the row
	 */
	void moveTo(final int row) {
		this.row = row;
		// The cached joined rows belong to the previous row, so they must be dropped on every
		// move.
		this.joinedRows.clear();
	}

	/**
	 * @return the current row of the base table
	 */
	int row() {
		return this.row;
	}

	/**
	 * Reads the plain value of a field. A field reached through a join that finds no row has the
	 * default value of its type.
	 *
	 * @param field the field
	 * @return its value
	 */
	Object read(final ResolvedField field) {
		// Follows the joins from the current base row one step at a time. At the first step that
		// finds no row, the field's default value is returned.
		int current = this.row;
		TableVersion table = this.base;
		for (final ResolvedField.JoinStep join : field.joins) {
			final TableVersion source = table;
			final int sourceRow = current;
			table = this.tables.get(join.targetTable());
			final TableVersion target = table;
			// Cached by join path, so fields that share a join follow it only once per row.
			current = this.joinedRows.computeIfAbsent(join.path(), p -> follow(source, sourceRow, join, target));
			if (current < 0) {
				return field.field.getType().getDefaultValue();
			}
		}
		return table.store.read(current, field.column);
	}

	/**
	 * Reads the value of a field, encoded by its dictionary if it has one.
	 *
	 * @param field the field
	 * @return its value, or its position in its dictionary
	 */
	Object readDictionarized(final ResolvedField field) {
		final Object value = read(field);
		return field.dictionary == null ? value : positionOf(field.dictionary, value);
	}

	private static int follow(
			final TableVersion source,
			final int sourceRow,
			final ResolvedField.JoinStep join,
			final TableVersion target) {
		// No base row yet (-1, before the first move) or no row at the previous step means no
		// joined row.
		if (sourceRow < 0) {
			return -1;
		}
		final Object[] values = new Object[join.sourceColumns().size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = source.store.read(sourceRow, join.sourceColumns().get(i));
		}
		return target.find(join.targetFields(), java.util.Arrays.asList(values));
	}

	/**
	 * Gives the position of a value in a dictionary, adding it if it is not there yet.
	 *
	 * @param dictionary the dictionary
	 * @param value the value
	 * @return its position
	 */
	static int positionOf(final IWritableDictionary<Object> dictionary, final Object value) {
		// Lookups take no lock; only a value not yet present takes the lock to be added.
		final int position = dictionary.getPosition(value);
		if (position >= 0) {
			return position;
		}
		// Writers of a dictionary are serialized; readers only look up positions.
		synchronized (dictionary) {
			return dictionary.map(value);
		}
	}
}
