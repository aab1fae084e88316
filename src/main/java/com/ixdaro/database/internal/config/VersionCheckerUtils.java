package com.ixdaro.database.internal.config;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

/**
 * Class to harmonize the checks on the database version and their related messages.
 */
public class VersionCheckerUtils {

	private VersionCheckerUtils() {
		// utility class
	}

	public static void versionIsNotCompatible(final String databaseName, final String version) {
		// Always throws; the void return lets callers use it as a statement.
		throw new IxdaRoRuntimeException(databaseName
				+ " version "
				+ version
				+ " is not compatible with the current version of Atoti");
	}

	public static void versionIsNotSupportedButMaybeCompatible(
			final String databaseName,
			final String version
	) {
		// Logged as severe even when the property then allows startup to continue.
		DatabaseLoggerConstants.DIRECT_QUERY_LOGGER.severe(
				() -> databaseName
						+ " version "
						+ version
						+ " is not supported by the current version of Atoti");
		// Throws unless the property is set to true; the default false makes an unsupported
		// version fatal.
		if (isPropertyDisabled()) {
			throw new IxdaRoRuntimeException(databaseName
					+ " version "
					+ version
					+ " is not supported by the current version of Atoti, to use an unsupported version of the database, set the property "
					+ IxdaRoProperty.DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION
					+ " ("
					+ IxdaRoProperty.DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION.getKey()
					+ ") to true");
		}
	}

	/**
	 * @return {@code false} if we should skip the check of version support iff the property {@link
	 * IxdaRoProperty#DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION} is set to true
	 */
	private static boolean isPropertyDisabled() {
		// Reads the property on every call, so the result reflects its value at the time of the
		// check.
		return !PropertyRegistry.getBoolean(
				IxdaRoProperty.DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION,
				false);
	}
}
