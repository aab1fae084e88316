/*
 * Maps the three lgroup affinity levels to fixed native int codes and back, for the JNA layer.
 * getForValue ignores the constant it is called on, so any constant can decode a code.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/**
 * Type of affinity an lgroup can have for a thread.
 */
public enum lgrp_affinity implements IJnaEnum<lgrp_affinity> {
	NONE(0x0), WEAK(0x10), STRONG(0x100);

	private int value;

	lgrp_affinity(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return value;
	}

	@Override
	public lgrp_affinity getForValue(final int i) {
		if (i == NONE.value)
			return NONE;
		if (i == WEAK.value)
			return WEAK;
		if (i == STRONG.value)
			return STRONG;

		// Codes other than 0x0, 0x10 and 0x100 throw rather than falling back to a default.
		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
