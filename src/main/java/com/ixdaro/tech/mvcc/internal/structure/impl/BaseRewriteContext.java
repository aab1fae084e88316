package com.ixdaro.tech.mvcc.internal.structure.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Version context specific to bases.
 *
 */
public class BaseRewriteContext {

	/**
	 * Registry of all the rewritten bases within
	 * this copy. Keys are always initial instances registered by
	 * {@link #registerBase(Object)}. Values after method
	 * are rewritten instances.
	 */
	protected final Map<Object, Object> rewrittenBases;

	/**
	 * Constructs a rewriting context for bases.
	 */
	public BaseRewriteContext() {
		// Identity map, so two distinct bases that are equal() stay separate entries; synchronized
		// so registration and updates can come from several threads.
		this.rewrittenBases = Collections.synchronizedMap(new IdentityHashMap<>());
	}

	/**
	 * Registers a base for rewriting.
	 *
	 * @param base The base to register
	 */
	public void registerBase(final Object base) {
		// A base maps to itself until updateBase replaces it, so registering the same base twice
		// is allowed only while it is still unmodified.
		final Object next = this.rewrittenBases.put(base, base);
		if (next != null && next != base) {
			throw new IllegalStateException(
					"Cannot register a base again once it has been modified: " + base + ".");
		}
	}

	/**
	 * Returns the next instance for the given current base.
	 * The method will throw an exception if the given base has not been previously registered.
	 *
	 * @param <B>          the type of the base
	 * @param previousBase the current base
	 * @return a valid rewritable base (registered through {@link #registerBase(Object)})
	 */
	public <B> B getNextBase(final B previousBase) throws IllegalStateException {
		// A registered base always has a non-null entry, so null here means it was never
		// registered.
		final B next = (B)this.rewrittenBases.get(previousBase);
		if (next == null) {
			throw new IllegalStateException("The base was not registered: " + previousBase + ".");
		}
		return next;
	}

	/**
	 * Performs an update operation on the given current base.
	 *
	 * @param <B>          The type of the base
	 * @param previousBase the current base to update
	 * @param updater      the method updating the base
	 * @return the update base
	 */
	public <B> B updateBase(final B previousBase, final UnaryOperator<B> updater) throws IllegalStateException {
		// The updater receives the latest rewritten instance, so successive updates chain instead
		// of restarting from the original.
		// Locking the base only keeps updates of other bases parallel.
		synchronized (previousBase) {
			final B currentBase = getNextBase(previousBase);
			final B updatedBase = updater.apply(currentBase);
			// The key stays the original base, so later lookups with the original find the newest
			// update.
			this.rewrittenBases.put(previousBase, updatedBase);
			return updatedBase;
		}
	}

}
