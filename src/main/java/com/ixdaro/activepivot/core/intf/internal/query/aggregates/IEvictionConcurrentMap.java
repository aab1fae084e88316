package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.concurrent.ConcurrentMap;

/**
 * A thread-safe and size constraint map.
 *
 * @param <K> the type of the key
 * @param <V> the type of the values
 */
public interface IEvictionConcurrentMap<
    K extends IEvictionCache.IEvictionCacheEntry, V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>>
    extends ConcurrentMap<K, V> {

  /**
   * An entry of the map. Each entry is composed of a key and a value.
   *
   * @param <K> the type of the key
   */
  interface IEvictionConcurrentMapValue<K> {

    /**
     * Sets the key that points to the value.
     *
     * @param key the new key pointing to this value
     */
    void setKey(K key);

    /**
     * Returns the key currently pointing to this value, as last set by setKey.
     */
    K getKey();

    /**
     * Is the entry evictable?
     *
     * @return true if it is evictable
     */
    boolean isEvictable();

    /**
     * The eviction does not need the size in bytes of the value, it just needs to know how many the
     * entry weight in number of the key/value
     *
     * @return the size of the value in number of entries
     */
    int getSize();
  }
}
