package com.ixdaro.database.internal.config;

import java.util.Comparator;

/**
 * Base class to check the compatibility and support of the database version with the
 * client version with two digits.
 */
public class TwoDigitVersionValidator extends ADatabaseVersionValidator<TwoDigitsVersion> {

	public TwoDigitVersionValidator(
			final String displayDatabaseName,
			final TwoDigitsVersion currentVersion,
			final TwoDigitsVersion oldestSupportedVersion,
			final TwoDigitsVersion mostRecentKnownIncompatiblePastVersion) {
		super(
				displayDatabaseName,
				currentVersion,
				oldestSupportedVersion,
				mostRecentKnownIncompatiblePastVersion);
	}

	@Override
	public Comparator<TwoDigitsVersion> comparator() {
		// Major version first, then minor, so 2.10 is more recent than 2.9, because the numbers
		// are compared and not the text.
		return Comparator
				.comparingInt(TwoDigitsVersion::getMajorVersion)
				.thenComparing(TwoDigitsVersion::getMinorVersion);
	}
}
