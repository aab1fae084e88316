package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionConcurrentMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link ConcurrentHashMap} implementing a concurrent map which does not store any value and stores forever only the
 * {@link IEvictionConcurrentMap.IEvictionConcurrentMapValue} which do not have a established cache entry.
 *
 * @param <K> The type of the keys
 * @param <V> The type of the values
 */
public class NoStorageConcurrentMap<
        K extends IEvictionCache.IEvictionCacheEntry,
        V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>>
    extends ConcurrentHashMap<K, V> implements IEvictionConcurrentMap<K, V> {

  private static final long serialVersionUID = 1L;

  @Override
  public V putIfAbsent(K key, V value) {
    if (this.acceptValue(value)) {
      return super.putIfAbsent(key, value);
    }
    // A rejected value is not stored, so the current mapping, if any, is returned as if the put
    // had lost the race.
    return super.get(key);
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    if (this.acceptValue(newValue)) {
      return super.replace(key, oldValue, newValue);
    }
    // A rejected replacement removes the old mapping instead, so a stale value is not left behind.
    return super.remove(key, oldValue);
  }

  @Override
  public V replace(K key, V value) {
    if (this.acceptValue(value)) {
      return super.replace(key, value);
    }
    return super.remove(key);
  }

  @Override
  public V put(K key, V value) {
    if (this.acceptValue(value)) {
      return super.put(key, value);
    }
    // Putting a rejected value deletes any earlier mapping for the key, keeping only keyless
    // values.
    return super.remove(key);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * Checks if the provided value should be kept in the map forever.
   *
   * @param value The value to consider
   * @return {@code true} if the value should be kept, {@code false} otherwise
   */
  protected boolean acceptValue(V value) {
    // Only values without a key are kept; the rest are dropped or remove the existing mapping, so
    // nothing that needs eviction is ever stored.
    return value.getKey() == null;
  }
}
