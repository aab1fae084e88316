/*
 * Keeps a registry of statistics for one named source, split into two kinds. Monitor-backed
 * statistics are read through an IMonitor key, wrapped in a ManagedMonitor that gates reads on its
 * own enabled flag. Standalone statistics get their type and value from the overridable getType
 * and getValue hooks, gated by this object's enabled flag. Registration fills name-keyed maps and
 * insertion-ordered sets that enable, disable, isEnabled, getStatisticType and retrieveStatistic
 * later consult.
 */
package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;
import com.ixdaro.tech.core.internal.monitoring.IMonitor;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Abstract implementation of {@link IStatistics}.
 *
 */
public abstract class AbstractStatistics implements IStatistics {

	/** Logger. */
	private static final Logger LOGGER = TechLoggerConstants.JMX_LOGGER;
	
	/** Logger to be replaced. */
	private static final Logger OLD_LOGGER = MessagesComposer.getLogger(AbstractStatistics.class);

	/**
	 * Binds one statistic name to a monitor key; type and value are read from the monitor at each
	 * call, and since register passes the ManagedMonitor itself, values pass through its enabled
	 * check.
	 */
	protected static class StatisticInstance {

		final IMonitor monitor;

		final String key;

		final String name;

		public StatisticInstance(final IMonitor monitor, final String key, final String name) {
			this.monitor = monitor;
			this.key = key;
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public Class<?> getType() {
			return this.monitor.getIndicatorClass(this.key);
		}

		public Object getValue() {
			return this.monitor.getIndicator(this.key);
		}

	}

	/**
	 * Starts disabled, so getIndicator returns null until enable is called.
	 */
	protected static class ManagedMonitor implements IMonitor {

		final IMonitor monitor;

		boolean enabled;

		final Map<String, StatisticInstance> instances;

		public ManagedMonitor(final IMonitor monitor) {
			this.monitor = monitor;
			this.enabled = false;
			this.instances = new HashMap<>();
		}

		public StatisticInstance register(final String key, final String description) {
			final StatisticInstance instance = new StatisticInstance(this, key, description);
			// Instances are keyed by statistic name, not by monitor key, so two names may share
			// one key; registering the same name again replaces the earlier instance.
			this.instances.put(description, instance);
			return instance;
		}

		public StatisticInstance getInstance(final String description) {
			return this.instances.get(description);
		}

		public boolean isEnabled() {
			return this.enabled;
		}

		/**
		 * The underlying monitor is reset on every switch, enable or disable, so values gathered
		 * before the switch are discarded.
		 */
		public void enable() {
			this.monitor.reset();
			this.enabled = true;
		}

		public void disable() {
			this.monitor.reset();
			this.enabled = false;
		}

		@Override
		public String getName() {
			return this.monitor.getName();
		}

		@Override
		public Set<String> getSupportedKeys() {
			return this.monitor.getSupportedKeys();
		}

		@Override
		public Class<?> getIndicatorClass(final String key) {
			return this.monitor.getIndicatorClass(key);
		}

		@Override
		public Object getIndicator(final String key) {
			if (!this.enabled) {
				return null;
			}
			return this.monitor.getIndicator(key);
		}

		@Override
		public void reset() {
			this.monitor.reset();
		}
	}

	/**
	 * Keyed by monitor name; insertion order makes enableAll and getAvailableMonitors follow
	 * registration order.
	 */
	protected final Map<String, ManagedMonitor> monitors = new LinkedHashMap<>();

	/**
	 * Maps each statistic name to its owning monitor; a name registered again under another
	 * monitor now points to that one.
	 */
	protected final Map<String, ManagedMonitor> monitorIndex = new LinkedHashMap<>();

	protected final Set<String> monitorStatistics = new LinkedHashSet<>();

	protected final Set<String> standaloneStatistics = new LinkedHashSet<>();

	protected final Set<String> availableStatistics = new LinkedHashSet<>();

	protected final String name;

	protected boolean enabled = false;

	protected AbstractStatistics(final String name) {
		this.name = name;
	}

	protected synchronized void registerMonitoredStatistic(
		final IMonitor monitor,
		final String key,
		final String statisticName) {
		// A second monitor whose getName matches an earlier one is not stored; its statistics are
		// registered on the earlier wrapper and are read from the first monitor.
		final ManagedMonitor managedMonitor =
				this.monitors.computeIfAbsent(monitor.getName(), __ -> new ManagedMonitor(monitor));
		managedMonitor.register(key, statisticName);
		this.monitorIndex.put(statisticName, managedMonitor);
		this.monitorStatistics.add(statisticName);
		this.availableStatistics.add(statisticName);
	}

	protected synchronized void registerStandaloneStatistic(final String statisticName) {
		this.standaloneStatistics.add(statisticName);
		this.availableStatistics.add(statisticName);
	}

	@Override
	public Set<String> getAvailableMonitors() {
		// The own name is added only when standalone statistics exist, since that name is the
		// identifier that toggles them.
		final Set<String> availableMonitors = new LinkedHashSet<>(this.monitors.keySet());
		if (!this.standaloneStatistics.isEmpty()) {
			availableMonitors.add(this.name);
		}
		return availableMonitors;
	}

	@Override
	public void enableAll() {
		for (final String monitorName : this.monitors.keySet()) {
			enable(monitorName);
		}
		if (!this.standaloneStatistics.isEmpty()) {
			enableStandaloneStatistics();
		}
		// The flag is set even when there are no standalone statistics, so isEnabled reports true
		// after enableAll.
		this.enabled = true;
	}

	@Override
	public void disableAll() {
		for (final String monitorName : this.monitors.keySet()) {
			disable(monitorName);
		}
		if (!this.standaloneStatistics.isEmpty()) {
			disableStandaloneStatistics();
		}
		this.enabled = false;
	}

	protected void enableStandaloneStatistics() {
		// Do nothing by default
	}

	protected void disableStandaloneStatistics() {
		// Do nothing by default
	}

	@Override
	public void enable(final String identifier) {
		// Lookup order is own name, then monitor name, then statistic name. A statistic name
		// enables its whole monitor: if monitor "cache" holds "hits" and "misses", enable("hits")
		// also makes "misses" return values.
		if (this.name.equals(identifier)) {
			this.enabled = true;
			enableStandaloneStatistics();
		} else {
			ManagedMonitor monitor = this.monitors.get(identifier);
			if (monitor == null) {
				monitor = this.monitorIndex.get(identifier);
			}
			if (monitor != null) {
				monitor.enable();
			} else {
				LoggerSwitcher.warning(
						OLD_LOGGER,
						LOGGER,
						() ->
								MessageUtil.formMessage("Cannot enable statistic, the following statistic is unknown: {0}.", identifier));
			}
		}
	}

	@Override
	public void disable(final String identifier) {
		// Same lookup order as enable; a statistic name disables and resets every statistic of its
		// monitor.
		if (this.name.equals(identifier)) {
			this.enabled = false;
			disableStandaloneStatistics();
		} else {
			ManagedMonitor monitor = this.monitors.get(identifier);
			if (monitor == null) {
				monitor = this.monitorIndex.get(identifier);
			}
			if (monitor != null) {
				monitor.disable();
			} else {
				LoggerSwitcher.warning(
						OLD_LOGGER,
						LOGGER,
						() ->
								MessageUtil.formMessage("Cannot disable statistic, the following statistic is unknown: {0}.", identifier));
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isEnabled(final String identifier) {
		if (this.name.equals(identifier)) {
			return this.enabled;
		} else {
			ManagedMonitor monitor = this.monitors.get(identifier);
			if (monitor == null) {
				monitor = this.monitorIndex.get(identifier);
			}
			// An unknown identifier yields false without logging, unlike enable and disable.
			return monitor != null ? monitor.isEnabled() : false;
		}
	}

	@Override
	public Set<String> getAvailableStatistics() {
		// Returns the live set, so later registrations show up in a set already handed out.
		return this.availableStatistics;
	}

	@Override
	public Class<?> getStatisticType(final String statisticName) {
		if (this.standaloneStatistics.contains(statisticName)) {
			return getType(statisticName);
		}
		final ManagedMonitor monitor = this.monitorIndex.get(statisticName);
		if (monitor != null) {
			// getInstance is not null here, because registerMonitoredStatistic fills monitorIndex
			// and the monitor's instances together under the same name.
			return monitor.getInstance(statisticName).getType();
		}
		return null;
	}

	@Override
	public Object retrieveStatistic(final String statisticName) {
		// Standalone statistics are checked first, so a name registered both ways is treated as
		// standalone.
		if (this.standaloneStatistics.contains(statisticName)) {
			if (!this.enabled) {
				return null;
			}
			try {
				return getValue(statisticName);
			} catch (final Exception e) {
				// Exceptions from the getValue hook are logged and turned into a null result
				// rather than propagated.
				final String message =
						MessageUtil.formMessage("An exception occurred when retrieving the following statistic: {0}.", statisticName);
				LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> message, e);
				return null;
			}
		}
		final ManagedMonitor monitor = this.monitorIndex.get(statisticName);
		if (monitor != null) {
			return monitor.getInstance(statisticName).getValue();
		}
		LoggerSwitcher.warning(
			OLD_LOGGER,
			LOGGER,
			() ->
					MessageUtil.formMessage("Cannot retrieve statistic, the following statistic is unknown: {0}.", statisticName));
		return null;
	}

	/**
	 * Retrieve the type associated to a statistic
	 *
	 * @param statisticName
	 *            the statistic name
	 * @return the type associated to a statistic
	 */
	protected Class<?> getType(final String statisticName) {
		// Default for standalone statistics when a subclass does not override.
		return Object.class;
	}

	/**
	 * Retrieve the value associated to a statistic
	 *
	 * @param statisticName
	 *            the statistic name
	 * @return the value associated to a statistic
	 */
	protected Object getValue(final String statisticName) throws Exception {
		return null;
	}

	/**
	 * Flattens a map into "key = value" strings in the map's iteration order; for a LinkedHashMap
	 * {a=1, b=2} the result is ["a = 1", "b = 2"].
	 */
	protected static String[] convertResults(final Map<?,?> map) {
		final String[] results = new String[map.size()];
		int i = 0;
		for (final Map.Entry<?,?> entry : map.entrySet()) {
			results[i++] = entry.getKey() + " = " + entry.getValue();
		}
		return results;

	}

}
