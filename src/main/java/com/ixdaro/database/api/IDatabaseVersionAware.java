package com.ixdaro.database.api;

/**
 * An object that reads a given {@link IDatabaseVersion version} of the database; whoever uses it
 * gives it the version.
 */
public interface IDatabaseVersionAware {

	/**
	 * Gives the database version to this object.
	 *
	 * @param databaseVersion the version to read
	 */
	void setDatabaseVersion(IDatabaseVersion databaseVersion);
}
