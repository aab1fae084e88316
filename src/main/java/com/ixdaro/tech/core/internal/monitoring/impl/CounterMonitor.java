package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitor of a set of different counters. These can be incremented by calling the associated
 * {@link #increment(String, long)} method. Call {@link #reset()} to set all counters to 0.
 */
public class CounterMonitor extends AbstractMonitor {

	/** Name of the expected field containing a map of counter values. */
	public static final String MAP = "MAP";

	/** Name of the expected field containing the long values of counters. */
	public static final String ARRAY = "ARRAY";

	/** Keys of the counter monitor. */
	private static final Set<String> KEYS = new HashSet<>();

	static {
		KEYS.add(MAP);
		KEYS.add(ARRAY);
	}

	/** The counters. */
	protected final ConcurrentMap<String, AtomicLong> countersMap;

	/**
	 * Constructor. Initializes the given counters to 0.
	 *
	 * @param name The monitor's name.
	 * @param counterNames List of counters. Can be <i>null</i>.
	 */
	public CounterMonitor(final String name, final String... counterNames) {
		super(name);
		this.countersMap = new ConcurrentHashMap<>();
		if (counterNames != null) {
			for (final String counterName : counterNames) {
				this.countersMap.put(counterName, new AtomicLong(0));
			}
		}
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	/**
	 * Method which increments a defined counter.
	 *
	 * @param counterName name of the targeted counter.
	 * @param added the amount added to the counter.
	 */
	public void increment(final String counterName, final long added) {
		AtomicLong counter = this.countersMap.get(counterName);
		// putIfAbsent resolves the race when two threads create the same counter; the loser adopts
		// the winner's instance so no increments are lost.
		if (counter == null) {
			counter = new AtomicLong();
			final AtomicLong previous = this.countersMap.putIfAbsent(counterName, counter);
			counter = previous == null ? counter : previous;
		}
		// Atomic update, as another thread can update the same counter
		counter.addAndGet(added);
	}

	@Override
	public void reset() {
		// Counters are zeroed rather than removed, so counters named at construction stay listed.
		for (final AtomicLong counter : this.countersMap.values()) {
			counter.set(0);
		}
	}

	@Override
	public Class<?> getIndicatorClass(final String key) {
		if (MAP.equals(key)) {
			return Map.class;
		} else if (ARRAY.equals(key)) {
			return String[].class;
		}
		return Object.class;
	}

	@Override
	public Object getIndicator(final String key) {
		if (MAP.equals(key)) {
			return countersMap;
		} else if (ARRAY.equals(key)) {
			return convertResults(this.countersMap);
		}
		return null;
	}
}
