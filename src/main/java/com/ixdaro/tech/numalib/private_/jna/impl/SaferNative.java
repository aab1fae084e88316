package com.ixdaro.tech.numalib.private_.jna.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Collections;
import java.util.Map;

/**
 * Loading of native libraries through JNA, any failure being reported as an {@link
 * UnsatisfiedLinkError}, which the platforms catch to fall back on a behaviour without the
 * library.
 */
public final class SaferNative {

	private SaferNative() {}

	/**
	 * Loads a native library.
	 *
	 * @param name the name of the library, such as {@code c} for the C library
	 * @param interfaceClass the JNA interface of the library
	 * @param <T> the type of the JNA interface
	 * @return the library
	 * @throws UnsatisfiedLinkError if the library, or JNA itself, cannot be loaded
	 */
	public static <T extends Library> T loadLibrary(final String name, final Class<T> interfaceClass) {
		// The empty map loads the library with the default JNA options.
		return loadLibrary(name, interfaceClass, Collections.emptyMap());
	}

	/**
	 * Loads a native library.
	 *
	 * @param name the name of the library, such as {@code c} for the C library
	 * @param interfaceClass the JNA interface of the library
	 * @param options the JNA options of the library (type mapper, function mapper...)
	 * @param <T> the type of the JNA interface
	 * @return the library
	 * @throws UnsatisfiedLinkError if the library, or JNA itself, cannot be loaded
	 */
	public static <T extends Library> T loadLibrary(
			final String name,
			final Class<T> interfaceClass,
			final Map<String, ?> options) {
		try {
			return Native.load(name, interfaceClass, options);
		} catch (final UnsatisfiedLinkError e) {
			// Rethrown unchanged so the message and stack of the original link failure are not
			// wrapped a second time.
			throw e;
		} catch (final LinkageError | RuntimeException e) {
			// For instance the native part of JNA itself missing for this system.
			final UnsatisfiedLinkError error =
					new UnsatisfiedLinkError("Unable to load the native library " + name + ": " + e);
			// UnsatisfiedLinkError has no constructor taking a cause, so the cause is attached
			// here instead.
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Gets the error code ({@code errno}, or {@code GetLastError} on Windows) set by the last native
	 * call of the current thread.
	 *
	 * @return the error code
	 */
	public static int getLastError() {
		// Read this right after the failing call, on the same thread. A later native call on this
		// thread can overwrite the code.
		return Native.getLastError();
	}
}
