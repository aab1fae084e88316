package com.ixdaro.database.api;

import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.IQueryRunner;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersion;

/**
 * A version of a database: the immutable state of its data at an {@link IEpoch epoch}, which can be
 * queried while newer versions are being written.
 */
public interface IDatabaseVersion extends IVersion {

	/**
	 * Returns the schema of the database at this version.
	 *
	 * @return the schema
	 */
	IDatabaseSchema getDatabaseSchema();

	/**
	 * Returns the manager building and preparing the queries on this version.
	 *
	 * @return the query manager
	 */
	IQueryManager getQueryManager();

	/**
	 * Returns the runner executing queries on the data of this version.
	 *
	 * @return the query runner
	 */
	IQueryRunner getQueryRunner();
}
