package com.ixdaro.database.api;

/**
 * An object that needs the {@link IDatabase database} it works on; whoever creates it gives it the
 * database.
 */
public interface IDatabaseAware {

	/**
	 * Gives the database to this object.
	 *
	 * @param database the database
	 */
	void setDatabase(IDatabase database);
}
