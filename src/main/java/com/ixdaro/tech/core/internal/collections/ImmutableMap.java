package com.ixdaro.tech.core.internal.collections;

import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * An immutable map.
 *
 * <p>Each function returns a new map.
 *
 * @param <K> The type of keys of the map
 * @param <V> The type of values of the map
 */
public interface ImmutableMap<K, V> {
  /**
   * Returns the value associated with a key or `null` if there are no mapping.
   *
   * @return The value associated with the key or null.
   */
  V get(K key);

  /**
   * Creates a map with the new key-value mapping added
   *
   * @param key The key for the mapping
   * @param value The value for the mapping
   * @return The map with the mapping
   */
  ImmutableMap<K, V> put(K key, V value);

  /**
   * Creates a map with all the mappings in the given map added.
   *
   * @param map The hashmap to add
   * @return The map, with the mappings of `map` added
   */
  ImmutableMap<K, V> putAll(ImmutableMap<K, V> map);

  /**
   * Removes the key from the map
   *
   * @param key The key to remove
   * @return The map without the key
   */
  ImmutableMap<K, V> remove(K key);

  /**
   * Transforms the values of the map.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableMap[K, V]::mapValues(mapper: (K,V) => R): ImmutableMap[K, R]
   *
   * @param mapper The function transforming keys and values into a new value
   * @return A map with the keys and transformed values
   */
  <ValueT> ImmutableMap<K, ValueT> mapValues(BiFunction<K, V, ValueT> mapper);

  /**
   * Retrieves the set of all the key-value mappings in the map
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableMap[K, V]::entrySet(): ImmutableSet[(K, V)]
   *
   * @return The set of key-value mappings in the map
   */
  ImmutableSet<Map.Entry<K, V>> entrySet();

  /**
   * Get all keys in the map.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableMap[K, V]::keys(): ImmutableSet[K]
   *
   * @return All the keys of the map, in a set
   */
  ImmutableSet<K> keys();

  /**
   * Get all values in the map.
   *
   * <h2>Signature</h2>
   *
   * <p>ImmutableMap[K, V]::values(): ImmutableSet[V]
   *
   * @return All the values of the map, in a set
   */
  ImmutableSet<V> values();

  /**
   * Returns the number of mappings in the map
   *
   * @return The size
   */
  int size();

  /**
   * Prints this object with its prefix
   */
  ImmutableMap<K, V> print(String prefix);

  // HELPERS

  /**
   * Returns a non-mutable map
   *
   * @return The map
   */
  Map<K, V> toMap();

  /**
   * Returns true if the map is empty
   *
   * @return true if the map is empty
   */
  boolean isEmpty();

  /**
   * Executes the `consumer` for all entries of this Map. The first item is the key and the second
   * one is the value.
   *
   * @param consumer The function to execute for every entry
   */
  default void forEach(BiConsumer<K, V> consumer) {
    // Iteration follows the order of entrySet.
    entrySet().forEach((e) -> consumer.accept(e.getKey(), e.getValue()));
  }

  default Properties toProperties() {
    final Properties p = new Properties();
    // Properties extends Hashtable, so a null key or value makes put throw NullPointerException.
    forEach(p::put);
    return p;
  }

  /**
   * Return the opposite of `isEmpty`
   *
   * @return The opposite of {@code isEmpty}
   */
  default boolean isNotEmpty() {
    return !isEmpty();
  }

  /**
   * Returns 'true' if the map contains the key
   *
   * @param key The key
   * @return {@code true} if the map contains the key
   */
  boolean containsKey(K key);

  /**
   * Get a potential value for a given key.
   *
   * @param key The key
   * @param defaultValue The value returned when the map does not contain the key
   * @return The value for the key, or {@code defaultValue} if the key is absent
   */
  default V getOrDefault(K key, V defaultValue) {
    // Checks containsKey first so a key mapped to null returns null, not defaultValue.
    if (containsKey(key)) {
      return get(key);
    }
    return defaultValue;
  }
}
