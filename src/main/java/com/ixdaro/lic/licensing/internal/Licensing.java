package com.ixdaro.lic.licensing.internal;

import jakarta.annotation.Nullable;

/**
 * Entry point of the licensing system.
 */
public final class Licensing {

	/** Singleton of {@link LicensingInternal}. */
	private static final LicensingInternal INTERNAL_INSTANCE = new LicensingInternal();

	/**
	 * Static facade only; all state lives in the single LicensingInternal instance.
	 */
	private Licensing() {}

	/**
	 * Performs the license checking.
	 *
	 * @return <code>true</code> if the license has been checked correctly,
	 *     <code>false</code> if an error occurred.
	 */
	public static boolean checkLicense() {
		// All calls share one LicensingInternal, so the license state is JVM-wide.
		return INTERNAL_INSTANCE.checkLicense();
	}

	/**
	 * Returns the {@link IxdaRoLicense} object checked by the {@link Licensing}.
	 *
	 * @return The {@link IxdaRoLicense} object checked by the {@link Licensing}
	 */
	public static IxdaRoLicense getLicense() {
		return INTERNAL_INSTANCE.getLicense();
	}

	/**
	 * Returns the license raw content.
	 *
	 * @return The license raw content, possibly {@code null}
	 */
	public static @Nullable byte[] getBinaryLicense() {
		// May be null, so callers must check before use.
		return INTERNAL_INSTANCE.getBinaryLicense();
	}

	/**
	 * Makes the {@link Licensing} {@link #reload(String) reload} the license on the next call.
	 */
	public static void reset() {
		// Only marks the state; the actual reload happens on the next call.
		INTERNAL_INSTANCE.reset();
	}

	/**
	 * Loads a license with its specified path.
	 *
	 * @param path Path to a license file
	 * @return An error message in case of failure. {@link IxdaRoLicense#SUCCESSFUL_LICENSE_CHECK_MESSAGE}
	 *     otherwise
	 */
	public static String reload(final String path) {
		// Failure is reported through the returned message, not through an exception.
		return INTERNAL_INSTANCE.reload(path);
	}
}
