package com.ixdaro.lic.licensing.api;

/** API to interact with the Atoti Server licensing. */
public final class Licensing {

	private Licensing() {}

	/**
	 * Makes the {@link Licensing} {@linkplain #reload(String) reload} a license on the
	 * next call.
	 */
	public static void reset() {
		// Delegates to the internal singleton, so the reset affects every caller in the JVM.
		com.ixdaro.lic.licensing.internal.Licensing.reset();
	}

	/**
	 * Loads a license with its specified path.
	 *
	 * @param path Path to a license file
	 * @return An error message in case of failure, the successful license check message
	 *     otherwise
	 */
	public static String reload(String path) {
		// Returns a message rather than throwing; callers must compare it to the success message
		// to detect failure.
		return com.ixdaro.lic.licensing.internal.Licensing.reload(path);
	}

}
