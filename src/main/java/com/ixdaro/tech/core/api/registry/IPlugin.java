package com.ixdaro.tech.core.api.registry;

import java.util.Collection;
import java.util.Set;

/**
 * Plugin interface definition
 *
 * @param <T> subclass of {@link IPluginValue}
 */
public interface IPlugin<T extends IPluginValue> {

  /**
   * @return the defining interface of this plugin
   */
  Class<T> getDefiningInterface();

  /**
   * @param definingInterface the defining interface
   */
  void setDefiningInterface(final Class<T> definingInterface);

  /**
   * Gets all the keys associated to a value of this plugin
   *
   * @return keys
   */
  Set<Object> keys();

  /**
   * Gets all the values of this plugin
   *
   * @return values
   */
  Collection<T> values();

  /**
   * Gets the value associated with a key
   *
   * @param key the plugin key
   * @param <U> the actual value subclass
   * @return the value or <code>null</code> if no value is associated with the key
   * @throws NullPointerException if the specified key is null
   */
  <U extends T> U valueOf(final Object key);

  /**
   * Gets if this plugin implementation contains mappings for the specified key.
   * <p>
   * Similar to {@link java.util.Map#containsKey(Object)}
   *
   * @param key the plugin key
   * @return whether a value s associated with the key
   */
  boolean isValid(final Object key);

  /**
   * Removes the passed value (if it is present) and returns it
   * <p>
   * Similar to {@link java.util.Map#remove(Object)}
   *
   * @param value the value to be removed
   * @param <U> the actual value subclass
   * @return the removed value if was present otherwise null
   * @throws NullPointerException if the specified key is null
   */
  <U extends T> U remove(final T value);

  /**
   * Adds the value if it is not already present and returns the former one.
   * <p>
   * To have the correct return value, call
   * {@link IPlugin#valueOf(Object)} with the newly inserted key just after adding a
   * new entry.
   *
   * @param value the adding value.
   * @param <U> the actual value subclass of the added value.
   * @return return the previous associated value, if any.
   * @throws NullPointerException if the specified key is null
   */
  <U extends T> U add(final T value);

  /**
   * Removes all mappings from this plugin (optional operation).
   *
   * @throws UnsupportedOperationException clear is not supported by this plugin.
   */
  void clear();
}
