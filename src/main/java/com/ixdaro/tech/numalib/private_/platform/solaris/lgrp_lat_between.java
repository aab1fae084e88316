/*
 * Enum with one constant for the latency measurement kind. Its native code is its ordinal, so
 * LGRP_LAT_CPU_TO_MEM encodes as 0.
 */
package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/**
 * Latency measurement.
 */
public enum lgrp_lat_between implements IJnaEnum<lgrp_lat_between> {
	LGRP_LAT_CPU_TO_MEM;

	@Override
	public int getIntValue() {
		return this.ordinal();
	}

	@Override
	public lgrp_lat_between getForValue(final int i) {
		// Decodes by scanning the constants and matching ordinals, so only 0 matches and any other
		// code throws.
		for (final lgrp_lat_between o : lgrp_lat_between.values()) {
			if (o.getIntValue() == i) {
				return o;
			}
		}

		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
