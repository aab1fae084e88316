package com.ixdaro.database.internal.config;

import java.util.Comparator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Base class to check the compatibility and support of the database version with the
 * client version.
 */
@RequiredArgsConstructor
public abstract class ADatabaseVersionValidator<T> {

	/**
	 * The name of the database to display in messages.
	 */
	private final String displayDatabaseName;

	/**
	 * The current version of the database integration in the current code base.
	 */
	@Getter
	private final T currentVersion;

	/**
	 * The oldest {@link #currentVersion} of the database supported without warning. However, it might be still
	 * compatible if the version is a bit older as specified by {@link #mostRecentKnownIncompatiblePastVersion}.
	 */
	private final T oldestSupportedVersion;

	/**
	 * The most recent version anterior to the {@link #currentVersion} known to be incompatible.
	 */
	private final T mostRecentKnownIncompatiblePastVersion;

	/**
	 * @return a comparator to compare the version of the database.
	 */
	protected abstract Comparator<T> comparator();

	/**
	 * Checks whether the {@link #currentVersion} of the database is compatible and supported or not by
	 * Atoti. The check can fail based on other parameters.
	 */
	public void checkCompatibilityAndSupport() {
		// Compatibility is checked first, so an incompatible version throws and the support
		// warning is never reached.
		if (!isCompatible()) {
			VersionCheckerUtils.versionIsNotCompatible(this.displayDatabaseName, this.currentVersion.toString());
		} else if (!isSupported()) {
			// not supported but maybe compatible
			VersionCheckerUtils.versionIsNotSupportedButMaybeCompatible(this.displayDatabaseName, this.currentVersion.toString());
		}
	}

	/**
	 * @param version the current version of the database
	 *                @param  other some other version of the database
	 *                @return true if and only if the {@code version} is more recent than or equal to the version {@code other}.
	 */
	public boolean isMoreRecentThanOrEqual(final T version, final T other) {
		// Equal versions count as more recent, so a current version equal to the oldest supported
		// one is supported.
		return this.comparator().compare(version,
				other) >= 0;
	}

	/**
	 * @param version the current version of the database
	 *                @param  other some other version of the database
	 *                @return true if and only if the {@code version} is more recent than the version {@code other}.
	 */
	private boolean isMoreRecentThan(final T version, final T other) {
		// Strict comparison: a current version equal to the most recent known incompatible version
		// is still incompatible.
		return this.comparator().compare(version,
				other) > 0;
	}

	/**
	 * A version is considered as supported by Atoti if it is more or equal recent than the {@link
	 * #oldestSupportedVersion}. Otherwise, the version is not supported but might still be compatible.
	 */
	private boolean isSupported() {
		// Below the oldest supported version is only logged, or throws when the
		// unsupported-version property is not enabled.
		return this.isMoreRecentThanOrEqual(
				this.currentVersion,
				this.oldestSupportedVersion);
	}

	/**
	 * A version is considered as compatible by Atoti if it is more recent than the {@link
	 * #mostRecentKnownIncompatiblePastVersion}.
	 */
	private boolean isCompatible() {
		// Assumes the most recent known incompatible version is older than the oldest supported
		// one; otherwise a supported version can still be rejected as incompatible.
		return this.isMoreRecentThan(
				this.currentVersion,
				this.mostRecentKnownIncompatiblePastVersion);
	}
}
