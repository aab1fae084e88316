package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/**
 * Type of content the lgroup can have.
 */
public enum lgrp_content implements IJnaEnum<lgrp_content> {
	/** Get all the CPUs in that lgroup hierarchy. */
	ALL(0),
	/** Get the CPUs in the hierarchy up to the given lgroup. */
	HIERARCHY(0),
	/** Get the data only for the given lgroup. */
	DIRECT(1);

	private final int value;

	lgrp_content(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return value;
	}

	@Override
	public lgrp_content getForValue(final int i) {
		// ALL and HIERARCHY share the value 0, so the native side cannot tell them apart.
		if (i == ALL.value)
			return ALL;
		if (i == DIRECT.value)
			return DIRECT;

		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
