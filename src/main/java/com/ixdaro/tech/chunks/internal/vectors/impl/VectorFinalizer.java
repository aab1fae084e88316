package com.ixdaro.tech.chunks.internal.vectors.impl;

import java.lang.ref.Cleaner;

/**
 * Runs the release of the vectors held by an object once that object is no longer reachable,
 * unless the release was run before.
 */
public final class VectorFinalizer {

	/** The cleaner running the releases. */
	private static final Cleaner CLEANER = Cleaner.create();

	private VectorFinalizer() {}

	/**
	 * Registers the release of the vectors held by an object.
	 *
	 * @param holder the object holding the vectors
	 * @param release the release, which must not refer to the holder
	 * @return the action running the release now; the release runs once at most, either through
	 *         this action or when the holder is no longer reachable
	 */
	public static Runnable register(final Object holder, final Runnable release) {
		// If the release refers to the holder, the holder stays reachable, so the release then
		// runs only through the returned action.
		final Cleaner.Cleanable cleanable = CLEANER.register(holder, release);
		// Calling clean also unregisters the release, so a later collection of the holder runs
		// nothing.
		return cleanable::clean;
	}

}
