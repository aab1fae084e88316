package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.internal.schema.SchemaHelper;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * A table of the in-memory database: its name, its fields and the fields of its key. Its rows are
 * held in memory ({@link IDataTable.Storage#IN_MEMORY}).
 *
 * <p>The key fields are always dictionarized: get-by-key queries can then be run with the
 * dictionarized key, as the cube does. Each table holds its own field objects.
 */
@Getter
@EqualsAndHashCode
public class DataTable implements IDataTable {

	/** The name of the table. */
	private final String name;

	/** The names of the key fields, in key order; empty for a table without key. */
	private final List<String> keyFieldNames;

	/** The fields, in the order of the columns. */
	private final List<DataTableField> fields;

	/**
	 * Creates a table.
	 *
	 * @param name the name of the table
	 * @param keyFieldNames the names of the fields making the key, empty for none
	 * @param fields the fields of the table
	 */
	public DataTable(
			@NonNull final String name,
			@NonNull final List<String> keyFieldNames,
			@NonNull final List<DataTableField> fields) {
		this.name = name;
		// The key names are copied, so later changes to the caller's list do not change the key.
		// List.copyOf also rejects null names.
		this.keyFieldNames = List.copyOf(keyFieldNames);
		// Each table holds its own field objects, so that a field of the schema identifies its table.
		this.fields = fields.stream()
				.map(f -> new DataTableField(f.getName(), f.getType(), f.isDictionarized() || keyFieldNames.contains(f.getName())))
				.toList();
	}

	@Override
	public DataTableField getField(final String fieldName) {
		// The cast relies on the fields being DataTableField objects, as built in the constructor.
		return (DataTableField) IDataTable.super.getField(fieldName);
	}

	@Override
	public Storage getStorageType() {
		return Storage.IN_MEMORY;
	}

	/**
	 * @param newFields the new fields
	 * @return this table with other fields, and the same key
	 */
	public DataTable withFields(final List<DataTableField> newFields) {
		// This goes through the constructor, so key fields among newFields are made dictionarized
		// again even if passed without it.
		return new DataTable(this.name, this.keyFieldNames, newFields);
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
