package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.DatabaseContentPrinter;
import com.ixdaro.database.internal.IContentPrinter;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

/**
 * Internal representation of a database version.
 */
public interface IInternalDatabaseVersion extends IDatabaseVersion {

	/**
	 * @return the id of the database of this version, taken from its schema
	 */
	default DatabaseId getDatabaseId() {
		// The id is read from the schema on every call, so it follows whatever getDatabaseSchema
		// returns rather than being cached.
		return this.getDatabaseSchema().getDatabaseId();
	}

	/**
	 * Narrows the return type to the internal schema so internal callers need no cast.
	 */
	@Override
	IInternalDatabaseSchema getDatabaseSchema();

	@Override
	IInternalQueryManager getQueryManager();

	@Override
	IInternalQueryRunner getQueryRunner();

	/**
	 * Marks this version so that its data cannot be evicted.
	 *
	 * @see #unmark()
	 */
	void mark();

	/**
	 * Unmark this version so that its data can be evicted.
	 *
	 * @see #mark()
	 */
	void unmark();

	/**
	 * Returns the memory statistics of the provided table at this version.
	 *
	 * @param tableName name of the provided table
	 * @return an object giving information on the memory footprint of the table
	 */
	AMemoryStatistic getMemoryStatisticsForTable(String tableName);

	/**
	 * @return Content printer for this database version.
	 */
	default IContentPrinter getContentPrinter() {
		// A new printer wrapping this version is built on each call; nothing is shared between
		// calls.
		return new DatabaseContentPrinter(this);
	}

}
