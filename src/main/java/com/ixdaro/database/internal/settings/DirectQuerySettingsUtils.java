package com.ixdaro.database.internal.settings;

import com.ixdaro.database.internal.query.DatabaseQueryUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.Duration;

/**
 * Settings related to queries from external database.
 */
public class DirectQuerySettingsUtils {

	private DirectQuerySettingsUtils() {
		// It's a util class.
	}

	/**
	 * Checks the timeout is at least greater than the minimal value that a query can be.
	 *
	 * @param externalDatabaseQueryTimeout The timeout to validate.
	 */
	public static void validateExternalDatabaseQueryTimeout(final Duration externalDatabaseQueryTimeout) {
		// Rejects only durations strictly shorter than the minimum; a timeout exactly equal to it
		// passes.
		if (externalDatabaseQueryTimeout.minus(DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT).isNegative()) {
			// Picks singular or plural; a minimum under 2 whole seconds reads "second".
			final String ending = DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT.toSeconds() > 1 ? "seconds" : "second";
			throw new IxdaRoRuntimeException(
				"Query timeout to low, it must be at least " + DatabaseQueryUtil.MINIMAL_QUERY_TIMEOUT.toSeconds()
						+ " " + ending);
		}
	}
}
