package com.ixdaro.database.internal.config;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * Representation of a version number with two digits: a major and a minor version.
 */
@Data
@Getter(AccessLevel.PACKAGE)
public class TwoDigitsVersion {

	private final int majorVersion;

	private final int minorVersion;

	/**
	 * Instances are created only through of.
	 */
	private TwoDigitsVersion(final int majorVersion, final int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public static TwoDigitsVersion of(final int majorVersion, final int minorVersion) {
		return new TwoDigitsVersion(majorVersion, minorVersion);
	}

	@Override
	public String toString() {
		// Prints major.minor, for example 3.2; this text appears in the version error messages.
		return this.getMajorVersion() + "." + this.getMinorVersion();
	}
}
