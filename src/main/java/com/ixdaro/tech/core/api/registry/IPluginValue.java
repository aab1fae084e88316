package com.ixdaro.tech.core.api.registry;

/**
 * Base interface for plugin values.
 *
 */
public interface IPluginValue {

  /**
   * Returns the description of this value.
   *
   * @return the description of this value
   */
  default String description() {
    // Calls the abstract key(), so implementations must return a usable key before this default is
    // used.
    return "No description defined for " + key();
  }

  /**
   * Returns a String-based key of this value.
   *
   * @return the key of this value
   */
  String key();

}
