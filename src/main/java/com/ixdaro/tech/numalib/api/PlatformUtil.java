/*
 * Exposes the current platform's processor count through a static call on the public API.
 */
package com.ixdaro.tech.numalib.api;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

public final class PlatformUtil {

	private PlatformUtil() {
		// No-op
	}

	public static int getProcessorCount() {
		return IPlatform.CURRENT_PLATFORM.getProcessorCount();
	}

}
