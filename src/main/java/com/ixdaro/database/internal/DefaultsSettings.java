package com.ixdaro.database.internal;

import java.time.Duration;

/**
 * Class containing the Default Settings parameters.
 */
public class DefaultsSettings {

	private DefaultsSettings() {
	}

	/**
	 * Default time limit for queries executed on an external database.
	 */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT = Duration.ofMinutes(5);

	/**
	 * Default time limit for queries executed on an external database during time travel discovery.
	 */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_TIME_TRAVEL_DISCOVERY_TIMEOUT_LIMIT = Duration.ofMinutes(1);
}
