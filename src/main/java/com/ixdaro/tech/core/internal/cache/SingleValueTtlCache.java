package com.ixdaro.tech.core.internal.cache;

import java.util.function.Supplier;

/**
 *
 * {@link TtlCache} which uses the same key for all values.
 *
 */
public class SingleValueTtlCache<V> {

	/**
	 * Every value lives under this one constant key, so invalidate and clear act on the only
	 * entry.
	 */
	protected static final String SINGLE_KEY = "k";

	protected final TtlCache<String, V> underlying;

	public SingleValueTtlCache(final Supplier<V> cacheMissValueSupplier, final long timeToLive) {
		// The underlying cache passes a key, but the supplier ignores it.
		this.underlying = new TtlCache<>(k -> cacheMissValueSupplier.get(), timeToLive);
	}

	public V get() {
		return this.underlying.get(SINGLE_KEY);
	}

	public void invalidate() {
		this.underlying.invalidate(SINGLE_KEY);
	}

	/** See {@link TtlCache#clear()}. */
	public void clear() {
		this.underlying.clear();
	}

}
