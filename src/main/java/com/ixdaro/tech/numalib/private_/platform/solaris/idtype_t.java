package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;

/** The kind of id passed to the lgroup calls ({@code sys/procset.h}). */
public enum idtype_t implements IJnaEnum<idtype_t> {
	/** A thread (light-weight process) of the calling process; the id -1 is the calling thread. */
	P_LWPID(8);

	private final int value;

	idtype_t(final int value) {
		this.value = value;
	}

	@Override
	public int getIntValue() {
		return value;
	}

	@Override
	public idtype_t getForValue(final int i) {
		// A value matching no constant throws IllegalStateException instead of returning null.
		// That exception leaves EnumConverter.fromNative unchanged.
		for (final idtype_t o : idtype_t.values()) {
			if (o.value == i) {
				return o;
			}
		}
		throw new IllegalStateException("Value " + i + " does not exist for this enum.");
	}
}
