package com.ixdaro.database.api;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;

import java.util.logging.Logger;

/** Provides loggers under tracks ({@link Logger#getName()}) for the database. */
public final class DatabaseLoggerConstants {

	/** Only static loggers are exposed, so no instance is needed. */
	private DatabaseLoggerConstants() {}

	/** Root of the loggers of the database. */
	public static final String DATABASE = TechLoggerConstants.SERVER + ".database";

	/** Logger of the execution of queries. */
	public static final Logger QUERY_EXECUTION_LOGGER = Logger.getLogger(DATABASE + ".query.execution");

	/** Logger of the normalization and optimization of query conditions. */
	public static final Logger CONDITION_OPTIMIZATION_LOGGER =
			Logger.getLogger(DATABASE + ".query.condition_optimization");

	/** Logger of the external databases (DirectQuery). */
	public static final Logger DIRECT_QUERY_LOGGER = Logger.getLogger(DATABASE + ".directquery");
}
