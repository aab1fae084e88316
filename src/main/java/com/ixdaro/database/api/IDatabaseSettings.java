package com.ixdaro.database.api;

/**
 * Settings of a database.
 */
public interface IDatabaseSettings {

	/**
	 * What a database does when a get-by-key query is run on it (such queries are slow on an external
	 * database).
	 */
	enum GetByKeyBehavior {
		/** The query runs. */
		ALLOW,
		/** The query runs, and a warning is logged. */
		WARN,
		/** The query is rejected with an exception. */
		DENY
	}
}
