package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/**
 * Memory size type.
 */
public enum lgrp_mem_size_flag implements IJnaEnum<lgrp_mem_size_flag> {
	/** Get the free memory size. */
	LGRP_MEM_SZ_FREE,
	/** Get the installed memory size. */
	LGRP_MEM_SZ_INSTALLED;

	@Override
	public int getIntValue() {
		// The ordinal is the native value, so the declaration order of the constants is part of
		// the native contract.
		return this.ordinal();
	}

	@Override
	public lgrp_mem_size_flag getForValue(final int i) {
		for (final lgrp_mem_size_flag o : lgrp_mem_size_flag.values()) {
			if (o.getIntValue() == i) {
				return o;
			}
		}

		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
