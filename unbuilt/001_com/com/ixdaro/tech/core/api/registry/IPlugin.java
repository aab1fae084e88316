package com.ixdaro.tech.core.api.registry;

import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Base interface for plugins.
 *
 * @param <T> the type of values in the plugin
 */
public interface IPlugin<T extends IPluginValue> {

  /**
   * Returns the interface defining this plugin.
   *
   * @return the interface defining this plugin
   */
  Class<T> getDefiningInterface();

  /**
   * Sets the interface defining this plugin.
   *
   * @param definingInterface the interface defining this plugin
   */
  void setDefiningInterface(Class<T> definingInterface);

  /**
   * Returns all keys of this plugin.
   *
   * @return all keys.
   */
  Set<Object> keys();

  /**
   * @return all the values
   */
  Collection<T> values();

  /**
   * Returns the value from its key.
   *
   * @param key the key of the value
   * @param <U> the class of the value to return
   * @return the value corresponding to the key
   */
  <U extends T> @Nullable U valueOf(Object key);

  /**
   * Shall determine whether a key is known in this plugin.
   *
   * @param key the key of the plugin
   * @return <code>true</code> if the key is known, <code>false</code> otherwise
   */
  boolean isValid(Object key);

  /**
   * Remove the value from the plugin.
   *
   * @param value the instance corresponding to the key
   * @param <U> type of the removed object.
   * @return the object linked to the {@code value} or {@code null}.
   */
  <U extends T> U remove(T value);

  /**
   * Add a new value to the plugin.
   *
   * @param value the instance corresponding to the key of the object
   * @param <U> the type of the returned object.
   * @return the object previously attached to the {@code value}.
   */
  <U extends T> U add(T value);

  /**
   * Remove all values associated to the plugin.
   */
  void clear();
}
