package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Monitor of statistics on a set of quantities acquired in a multi-threading context. */
public class MultiSourcesQuantityMonitor extends AbstractMonitor {

	/** The supported keys are the ones of {@link QuantityMonitor}. */
	static final Set<String> KEYS = QuantityMonitor.KEYS;

	/** List of {@link QuantityMonitor}s per source. */
	protected final ConcurrentMap<String, QuantityMonitor> monitors;

	/**
	 * Constructor.
	 *
	 * @param name The monitor's name.
	 */
	public MultiSourcesQuantityMonitor(final String name) {
		super(name);
		this.monitors = new ConcurrentHashMap<>();
	}

	/**
	 * Records a quantity
	 *
	 * <p>Use case: there is multiple measured sources, and every source provides multiple values,
	 * which you want to produce statistics on.
	 *
	 * @param key the key of the data source
	 * @param quantity the quantity for a value of the data source
	 */
	public void recordQuantity(final String key, final long quantity) {
		QuantityMonitor monitor = this.monitors.get(key);
		if (monitor == null) {
			// Each source gets its own QuantityMonitor named after this monitor and the source
			// key, e.g. "load_src1".
			monitor = new QuantityMonitor(this.getName() + "_" + key);
			// If another thread inserted first, its monitor is used and this one is discarded.
			final QuantityMonitor oldMonitor = this.monitors.putIfAbsent(key, monitor);
			if (oldMonitor != null) {
				monitor = oldMonitor;
			}
		}
		monitor.recordQuantity(quantity);
	}

	/**
	 * Removes the specified source key and its recorded quantities.
	 *
	 * <p>Use case : the source may disappear. If you don't remove this information, it will stay
	 * there in memory.
	 *
	 * @param key The key of the source.
	 * @see #recordQuantity(String, long) for <code>key</code>'s definition
	 */
	public void removeSource(final String key) {
		this.monitors.remove(key);
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(final String key) {
		return Map.class;
	}

	@Override
	public Object getIndicator(final String key) {
		// Builds a fresh map of the requested indicator per source; keys outside QuantityMonitor's
		// set give null.
		if (KEYS.contains(key)) {
			final Map<String, Object> result = new HashMap<>();
			for (final Map.Entry<String, QuantityMonitor> entry : this.monitors.entrySet()) {
				final String localKey = entry.getKey();
				final Object value = entry.getValue().getIndicator(key);
				result.put(localKey, value);
			}
			return result;
		}
		return null;
	}

	@Override
	public void reset() {
		// Reset drops every source, unlike CounterMonitor which zeroes in place.
		this.monitors.clear();
	}
}
