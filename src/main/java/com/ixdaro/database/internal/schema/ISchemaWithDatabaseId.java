package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;

/**
 * An interface that contains a {@link DatabaseId}.
 */
public interface ISchemaWithDatabaseId {

	/**
	 * @return the {@link DatabaseId}
	 */
	DatabaseId getDatabaseId();

}
