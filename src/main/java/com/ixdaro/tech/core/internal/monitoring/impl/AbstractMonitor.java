package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IMonitor;

import java.util.Map;

/** Abstract implementation of {@link IMonitor}. */
public abstract class AbstractMonitor implements IMonitor {

  /** The name of the monitor. */
  final String name;

  /**
   * Protected constructor for Abstract Monitor.
   *
   * @param name the name of the monitor
   */
  protected AbstractMonitor(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return this.name;
  }

  /**
   * Convert a Map to an array of String. Each entry of the returned array has this structure
   * key_map = value_map.
   *
   * @param map Map to convert
   * @return an array of string.
   */
  protected static String[] convertResults(Map<?, ?> map) {
    // Entries follow the map's iteration order; an empty map yields an empty array, and a null key
    // or value prints as "null".
    final String[] results = new String[map.size()];
    int i = 0;
    for (final Map.Entry<?, ?> entry : map.entrySet()) {
      results[i++] = entry.getKey() + " = " + entry.getValue();
    }
    return results;
  }
}
