/*
 * Prints one fixed database version and marks key fields in the field-index header row.
 */
package com.ixdaro.database.internal;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

import lombok.RequiredArgsConstructor;

/**
 * Allows to access the {@link com.ixdaro.database.api.IDatabase} imported content by printing it into the logs.
 *
 */
@RequiredArgsConstructor
public final class DatabaseContentPrinter extends AContentPrinter {

	private final IInternalDatabaseVersion databaseVersion;

	@Override
	protected IInternalDatabaseVersion databaseVersion() {
		return this.databaseVersion;
	}

	@Override
	protected String buildFieldIndexes(final String tableName, final int fieldIndex, final String fieldName) {
		// Gives "K " when the field is among the table's key field names and an empty string
		// otherwise; the table is looked up in the schema again for each field.
		return
				(this.databaseVersion.getDatabaseSchema().getTable(tableName).getKeyFieldNames().contains(fieldName)
				? "K "
				: "");
	}

}
