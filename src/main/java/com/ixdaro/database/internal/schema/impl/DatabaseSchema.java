package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.schema.ADatabaseSchema;
import com.ixdaro.database.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.internal.schema.TableJoin;

import java.util.Collection;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * The schema of the in-memory database: its tables and the joins between them.
 */
@EqualsAndHashCode(callSuper = true)
public class DatabaseSchema extends ADatabaseSchema<DataTable, TableJoin> {

	/**
	 * Creates a schema, after checking its tables and joins.
	 *
	 * @param databaseId the id of the database
	 * @param tables the tables
	 * @param joins the joins between the tables
	 */
	public DatabaseSchema(
			final DatabaseId databaseId,
			final Collection<DataTable> tables,
			final Collection<TableJoin> joins) {
		// Java requires the super call first, so the tables and joins are validated only after the
		// parent constructor has received them.
		super(tables, joins, databaseId);
		SchemaValidationUtil.validateTables(tables);
		// List.copyOf throws NullPointerException on a null join before any validation runs.
		SchemaValidationUtil.validateJoins(List.copyOf(joins), tables);
	}

	/**
	 * Creates a schema without joins.
	 *
	 * @param databaseId the id of the database
	 * @param tables the tables
	 */
	public DatabaseSchema(final DatabaseId databaseId, final Collection<DataTable> tables) {
		this(databaseId, tables, List.of());
	}

	@Override
	public DataTable getTable(final String name) {
		return (DataTable) super.getTable(name);
	}

	@Override
	public boolean hasExternalTable() {
		// All the tables of this database are held in memory.
		return false;
	}
}
