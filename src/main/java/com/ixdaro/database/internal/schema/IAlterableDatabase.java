package com.ixdaro.database.internal.schema;

/**
 * An {@link IInternalDatabase} whose schema can be changed (tables, fields and joins altered or
 * removed) through structural transactions.
 */
public interface IAlterableDatabase extends IInternalDatabase {

	/**
	 * @return the manager of the structural transactions on the schema of this database
	 */
	IStructuralSchemaTransactionManager<? extends IInternalDatabaseSchemaUpdater> schemaTransactionManager();
}
