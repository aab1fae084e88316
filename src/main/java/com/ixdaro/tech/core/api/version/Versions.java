package com.ixdaro.tech.core.api.version;

/** Common repository for core API versions. */
public final class Versions {

	/** Code version. */
	public static final String VERSION = "6.1.16";

	/** Private constructor. */
	private Versions() {
	}

}
