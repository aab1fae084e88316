package com.ixdaro.database.internal.config;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * Representation of a version number with a single digit: the major version.
 */
@Data
@Getter(AccessLevel.PACKAGE)
public class SingleDigitVersion {

	private final int majorVersion;

	@Override
	public String toString() {
		// Prints the major version alone, for example 7.
		return "" + getMajorVersion();
	}
}
