package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.monitoring.IMonitor;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of {@link IStatistics}<br>
 * {@link IMonitor} are uniquely described by a name. After collection they expose the collected
 * data with keys, each key giving access to one indicator's value.<br>
 * One monitor can be shared by several statistics, each statistic being identified by 3 Strings:
 *
 * <ul>
 *   <li>
 *       <p>monitor = A unit of measurement in charge of collecting and exposing data (see
 *       {@link IMonitor})
 *   <li>
 *       <p>key = The key assigned within an {@link IMonitor} to a piece of information, an
 *       indicator being the actual collected value for a key
 *   <li>
 *       <p>name = A String identifying simply and uniquely a statistic
 * </ul>
 *
 * @see IStatistics
 * @see IMonitor
 */
public abstract class AbstractStatistics implements IStatistics {

  private static final Logger LOGGER =
      LoggerSwitcher.select(TechLoggerConstants.JMX_LOGGER, LoggerFactory.getLogger(AbstractStatistics.class));

  /**
   * Map containing all the Monitors that can contain multiple indicators identified by their keys.
   */
  protected final Map<String, ManagedMonitor> monitors;

  /**
   * Index used to easily access, regardless of the monitor unique identifier, the monitor
   * containing the indicator identified by its statistic name.
   */
  protected final Map<String, ManagedMonitor> monitorIndex;

  /**
   * Set containing all the statistics gathered by said monitors
   */
  protected final Set<String> monitorStatistics;

  /**
   * Set of the non-monitor statistics
   */
  protected final Set<String> standaloneStatistics;

  /** Set of all the available statistics, monitor statistics + standalone statistics */
  protected final Set<String> availableStatistics;

  /** The name identifying this entity */
  protected final String name;

  /**
   * Boolean toggling the statistics as a whole. It does not toggle all the monitors but the
   * statistics enabled from the registry level. The actual underlying monitor could still be
   * enabled.
   */
  protected boolean enabled;

  /**
   * Creates the monitors map.
   *
   * @param name the name of the entity
   */
  protected AbstractStatistics(final String name) {
    this.monitors = new LinkedHashMap<>();
    this.monitorIndex = new LinkedHashMap<>();
    this.monitorStatistics = new LinkedHashSet<>();
    this.standaloneStatistics = new LinkedHashSet<>();
    this.availableStatistics = new LinkedHashSet<>();
    this.name = name;
    this.enabled = false;
  }

  /**
   * Registers a statistic of a monitor. The registration means updating the internal lists :
   *
   * <ul>
   *   <li>the monitor instance is retrieved or created and the statistic is registered as one of
   *       this monitor indicators
   *   <li>both monitor statistics list and availableStatistics list are updated with the newly
   *       added statistic
   * </ul>
   *
   * @param monitor The monitor to register
   * @param key Represents the key to assign to the underlying indicator within its monitor
   * @param name The name given to the registered statistic identifying it
   */
  protected synchronized void registerMonitoredStatistic(
      final IMonitor monitor, final String key, final String name) {
    // Monitors are keyed by their own name, so registering a second statistic for the same monitor
    // name reuses the first wrapper even if a different IMonitor object is passed.
    final ManagedMonitor instance =
        this.monitors.computeIfAbsent(monitor.getName(), (key_) -> new ManagedMonitor(monitor));
    instance.register(key, name);
    // A statistic name is the lookup key across all monitors; registering the same name again
    // points it at the newer monitor and the older entry stays in that monitor's instance map.
    this.monitorIndex.put(name, instance);
    this.monitorStatistics.add(name);
    this.availableStatistics.add(name);
  }

  /**
   * Adds a statistic described by a simple name whose data-gathering is not tied to a monitor under
   * the statistics.
   *
   * @param statistic The name identifying uniquely this statistic
   */
  protected synchronized void registerStandaloneStatistic(final String statistic) {
    this.standaloneStatistics.add(statistic);
    this.availableStatistics.add(statistic);
  }

  /** @return all registered monitors identifiers as Set of String. */
  @Override
  public Set<String> getAvailableMonitors() {
    // The copy keeps callers from altering the monitor map; this entity's own name stands for all
    // standalone statistics as one extra pseudo-monitor.
    final Set<String> availableMonitors = new LinkedHashSet<>(this.monitors.keySet());
    if (!this.standaloneStatistics.isEmpty()) {
      availableMonitors.add(this.name);
    }

    return availableMonitors;
  }

  @Override
  public void enableAll() {
    for (final var monitor_name : this.monitors.keySet()) {
      this.enable(monitor_name);
    }
    if (!this.standaloneStatistics.isEmpty()) {
      this.enableStandaloneStatistics();
    }
    // Set after the loop so the flag reflects the whole operation; enabling an empty statistics
    // object still marks it enabled.
    this.enabled = true;
  }

  @Override
  public void disableAll() {
    for (final var monitor_name : this.monitors.keySet()) {
      this.disable(monitor_name);
    }
    if (!this.standaloneStatistics.isEmpty()) {
      this.disableStandaloneStatistics();
    }
    this.enabled = false;
  }

  /**
   * Enables all the registered statistics not attached to a {@link IMonitor} object. Descendant of
   * the class should override this method to support the operation.
   */
  protected void enableStandaloneStatistics() {
    // Subclasses are responsible for implementation.
  }

  /**
   * Disables all the registered statistics not attached to a monitor. Descendant of the class
   * should override this method to support the operation.
   */
  protected void disableStandaloneStatistics() {
    // Subclasses are responsible for implementation.
  }

  /**
   * Enables a particular measuring entity identified by String {@code identifier}. It can be either
   * :
   *
   * <ul>
   *   <li>A monitor
   *   <li>All the standalone statistics, whole statistics object must be enabled
   *   <li>A monitor statistic
   * </ul>
   */
  @Override
  public void enable(final String identifier) {
    // This entity's name is checked first, so a monitor or statistic sharing that name can never
    // be reached through enable.
    if (this.name.equals(identifier)) {
      this.enabled = true;
      this.enableStandaloneStatistics();
    } else {
      // An identifier is tried as a monitor name first, then as a statistic name; enabling a
      // statistic therefore enables its entire monitor, including sibling statistics.
      ManagedMonitor monitor = this.monitors.get(identifier);
      if (monitor == null) {
        monitor = this.monitorIndex.get(identifier);
      }
      if (monitor != null) {
        monitor.enable();
      } else {
        // An unknown identifier is only logged and not thrown, so bulk operations continue over
        // the remaining names.
        LOGGER.atWarn()
            .log("Cannot enable statistic, the following statistic is unknown: {}.", identifier);
      }
    }
  }

  /**
   * Disables a particular measuring entity identified by String {@code identifier}. It can be
   * either :
   *
   * <ul>
   *   <li>A monitor
   *   <li>All the standalone statistics, whole statistics object must be disabled
   *   <li>A monitor statistic
   * </ul>
   */
  @Override
  public void disable(final String identifier) {
    if (this.name.equals(identifier)) {
      this.enabled = false;
      this.disableStandaloneStatistics();
    } else {
      ManagedMonitor monitor = this.monitors.get(identifier);
      if (monitor == null) {
        monitor = this.monitorIndex.get(identifier);
      }
      if (monitor != null) {
        monitor.disable();
      } else {
        LOGGER.atWarn()
            .log("Cannot disable statistic, the following statistic is unknown: {}.", identifier);
      }
    }
  }

  @Override
  public boolean isEnabled() {
    return this.enabled;
  }

  public boolean isEnabled(final String statisticsName) {
    // Unknown names report false rather than failing.
    boolean isEnabled = false;
    if (this.name.equals(statisticsName)) {
      isEnabled = this.enabled;
    } else {
      ManagedMonitor monitor = this.monitors.get(statisticsName);
      if (monitor == null) {
        monitor = this.monitorIndex.get(statisticsName);
      }
      if (monitor != null) {
        isEnabled = monitor.isEnabled();
      }
    }
    return isEnabled;
  }

  /** @return All available statistics. */
  @Override
  public Set<String> getAvailableStatistics() {
    // The live internal set is returned, so later registrations are visible to holders of it and
    // it is not guarded by the registration lock.
    return this.availableStatistics;
  }

  /**
   * Return the expected type of the statistic, or null if the statistic is unknown.
   */
  @Override
  public Class<?> getStatisticType(final String statistic) {
    if (this.standaloneStatistics.contains(statistic)) {
      return this.getType(statistic);
    }
    final ManagedMonitor monitor = this.monitorIndex.get(statistic);
    if (monitor != null) {
      // Monitor statistics report the type even while their monitor is disabled.
      return monitor.getInstance(statistic).getType();
    }
    return null;
  }

  /**
   * Retrieves a particular statistic, taken from {@link IStatistics#getAvailableStatistics()}. The
   * method returns {@code null} for a standalone statistic if this {@link IStatistics} is disabled,
   * for a monitor statistic if its monitor is disabled, and for an unknown statistic.
   */
  @Override
  public Object retrieveStatistic(final String statistic) {
    if (this.standaloneStatistics.contains(statistic)) {
      // Standalone values are hidden while the whole object is disabled, independent of any
      // monitor flag.
      if (!this.enabled) {
        return null;
      }
      try {
        return this.getValue(statistic);
      } catch (final Exception e) {
        LOGGER.atWarn()
            .setCause(e)
            .log("An exception occurred when retrieving the following statistic: {}.", statistic);
        return null;
      }
    }
    final ManagedMonitor monitor = this.monitorIndex.get(statistic);
    if (monitor != null) {
      // A disabled monitor yields null here via ManagedMonitor.getIndicator rather than reaching
      // the underlying monitor.
      return monitor.getInstance(statistic).getValue();
    }
    LOGGER
        .atWarn()
        .log("Cannot retrieve statistic, the following statistic is unknown: {}.", statistic);
    return null;
  }

  /**
   * Gives the type of a standalone statistic.
   *
   * @param statistic the standalone statistic
   * @return the default class type {@link Object}
   */
  protected Class<?> getType(final String statistic) {
    return Object.class;
  }

  /**
   * This method is for standalone metrics, those that are not related to a {@link IMonitor} object
   *
   * @param statistic the statistic to retrieve the value from
   * @return the object representing its value
   * @throws Exception if anything goes wrong
   */
  protected Object getValue(final String statistic) throws Exception {
    return null;
  }

  /**
   * Convert a Map to an array of String.<br>
   * Each entry of the returned array has this structure key_map = value_map.
   *
   * @param map Map to convert
   * @return an array of string.
   */
  protected static String[] convertResults(final Map<?, ?> map) {
    final String[] results = new String[map.size()];
    int i = 0;
    for (final Map.Entry<?, ?> entry : map.entrySet()) {
      results[i++] = entry.getKey() + " = " + entry.getValue();
    }
    return results;
  }

  /**
   * Represents a statistic (unique indicator) associated with a key used by the monitor and the
   * unique identifier associated to it for the user's convenience.
   *
   * @see AbstractStatistics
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

    /**
     * String uniquely identifying this indicator, this indicator will later on be accessible using
     * this name.
     *
     * @return a {@link String}
     */
    public String getName() {
      return this.name;
    }

    /**
     * Gives the class of the monitored indicator.
     *
     * @return the class of the monitored indicator
     */
    public Class<?> getType() {
      return this.monitor.getIndicatorClass(this.key);
    }

    /**
     * Relays the data collected by this indicator which is stored by the encapsulating
     * {@link IMonitor} at the key specified at creation.
     *
     * @return the statistic value of this instance
     */
    public Object getValue() {
      return this.monitor.getIndicator(this.key);
    }
  }

  /**
   * Wraps a monitor to know whether the monitor underlying this instance is enabled or not.
   */
  protected static class ManagedMonitor implements IMonitor {

    final IMonitor monitor;

    boolean enabled;

    final Map<String, StatisticInstance> instances;

    public ManagedMonitor(IMonitor monitor) {
      this.monitor = monitor;
      this.enabled = false;
      this.instances = new HashMap<>();
    }

    public StatisticInstance register(String key, String name) {
      // The instance points at this wrapper, not the raw monitor, so reads go through the enabled
      // check.
      final StatisticInstance instance = new StatisticInstance(this, key, name);
      this.instances.put(name, instance);

      return instance;
    }

    public StatisticInstance getInstance(String name) {
      return this.instances.get(name);
    }

    public boolean isEnabled() {
      return this.enabled;
    }

    public void enable() {
      // reset the monitor on enable.
      this.monitor.reset();
      this.enabled = true;
    }

    public void disable() {
      // reset the monitor on disable.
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
    public Class<?> getIndicatorClass(String key) {
      return this.monitor.getIndicatorClass(key);
    }

    @Override
    public Object getIndicator(String key) {
      // A disabled wrapper answers null without touching the underlying monitor, which may still
      // be collecting.
      if (this.enabled) {
        return this.monitor.getIndicator(key);
      } else {
        return null;
      }
    }

    /** Resets the underlying monitor. */
    @Override
    public void reset() {
      this.monitor.reset();
    }
  }
}
