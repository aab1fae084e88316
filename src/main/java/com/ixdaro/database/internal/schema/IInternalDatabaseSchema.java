package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;

/**
 * A database schema with an associated database id.
 *
 */
public interface IInternalDatabaseSchema
		extends IDatabaseSchema, ISchemaWithDatabaseId { }
