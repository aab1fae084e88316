package com.ixdaro.database.internal.config;

import java.util.Comparator;

/**
 * Base class to check the compatibility and support of the database version with the
 * client version with a single digit.
 */
public class SingleDigitVersionValidator extends ADatabaseVersionValidator<SingleDigitVersion> {

	public SingleDigitVersionValidator(
			final String displayDatabaseName,
			final SingleDigitVersion currentVersion,
			final SingleDigitVersion oldestSupportedVersion,
			final SingleDigitVersion mostRecentKnownIncompatiblePastVersion) {
		super(
				displayDatabaseName,
				currentVersion,
				oldestSupportedVersion,
				mostRecentKnownIncompatiblePastVersion);
	}

	@Override
	public Comparator<SingleDigitVersion> comparator() {
		// Orders by major version only, so 7 is older than 8.
		return Comparator.comparingInt(SingleDigitVersion::getMajorVersion);
	}
}
