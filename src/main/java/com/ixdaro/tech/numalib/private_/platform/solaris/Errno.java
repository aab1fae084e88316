package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.ixdaro.tech.numalib.private_.jna.impl.SaferNative;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Reports the failure of a native call with the error code it left. */
public final class Errno {

	private Errno() {}

	/**
	 * Throws the failure of the last native call of the current thread.
	 *
	 * @param function the name of the failed function
	 * @param arguments the arguments of the call
	 * @throws IllegalStateException always, with the error code
	 */
	public static void throwLastError(final String function, final Object... arguments) {
		// The code is read before anything else runs. Example: throwLastError("munmap", 4096L,
		// 8192L) gives "munmap(4096, 8192) failed with errno N.", and with no arguments the
		// message shows "munmap()".
		final int errno = SaferNative.getLastError();
		throw new IllegalStateException(
				function
						+ Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", ", "(", ")"))
						+ " failed with errno "
						+ errno
						+ ".");
	}
}
