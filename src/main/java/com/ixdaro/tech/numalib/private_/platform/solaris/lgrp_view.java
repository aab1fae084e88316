package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/**
 * Kind of view the {@link LgrpLibrary} can have.
 */
public enum lgrp_view implements IJnaEnum<lgrp_view> {
	/** Caller's and lgroup hierarchy present at time of snapshot. */
	CALLER,
	/** OS's and lgroup hierarchy at time of snapshot */
	OS;

	@Override
	public int getIntValue() {
		// The ordinal is the native value, so OS maps to 1 and CALLER to 0; reordering the
		// constants would change the view passed to lgrp_init.
		return this.ordinal();
	}

	@Override
	public lgrp_view getForValue(final int i) {
		for (final lgrp_view o : lgrp_view.values()) {
			if (o.getIntValue() == i) {
				return o;
			}
		}

		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
