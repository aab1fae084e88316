package com.ixdaro.tech.core.api.version;

/**
 * Utility class that gathers versions currently defined in IxdaRoCore project.
 */
public final class Versions {

	// Private Constructor to prevent instantiation.
	private Versions() {
	}

	/** Version of IxdaRoCore. */
	public static final String VERSION = "6.2.2";

}
