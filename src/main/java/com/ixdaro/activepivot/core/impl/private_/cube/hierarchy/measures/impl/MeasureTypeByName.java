package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mapping of measure names to their type (see {@code Types}).
 *
 */
public record MeasureTypeByName(Map<String, Integer> mapping) {

  /**
   * Shared by every call to empty(); Map.of() is immutable, so it can be shared safely.
   */
  private static final MeasureTypeByName EMPTY_INSTANCE = new MeasureTypeByName(Map.of());

  /** @return an instance with no measures */
  public static MeasureTypeByName empty() {
    return EMPTY_INSTANCE;
  }

  /**
   * Gets the number of measures.
   *
   * @return the number of measures
   * @see Map#size()
   */
  public int size() {
    return mapping.size();
  }

  /**
   * Gets the set of measure names.
   *
   * @return the set of measure names
   * @see #mapping
   * @see Map#keySet()
   */
  public Set<String> getMeasureNames() {
    // The key set reflects the map, so it is immutable for the empty instance and live for a
    // thread-safe copy.
    return mapping.keySet();
  }

  /**
   * It creates a thread-safe copy of the given mapping.
   *
   * @return a new instance with the same mapping but an underlying {@link ConcurrentHashMap}
   */
  public MeasureTypeByName threadSafeCopy() {
    // A ConcurrentHashMap rejects null keys and values, so this copy throws if the mapping holds
    // any.
    return new MeasureTypeByName(new ConcurrentHashMap<>(mapping));
  }
}
