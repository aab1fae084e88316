package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionConcurrentMap;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The implementation of {@link IEvictionConcurrentMap} with a {@link LRUEvictionCache}. */
public class EvictionConcurrentMap<
        K extends IEvictionCache.IEvictionCacheEntry,
        V extends IEvictionConcurrentMap.IEvictionConcurrentMapValue<K>>
    extends ConcurrentHashMap<K, V> implements IEvictionConcurrentMap<K, V> {

  private static final long serialVersionUID = 1L;

  /** The attached {@link LRUEvictionCache}. */
  protected final IEvictionCache evictionCache;

  /**
   * Constructor.
   *
   * @param maximumCapacity The number of elements that the {@link ConcurrentHashMap} can hold
   */
  public EvictionConcurrentMap(int maximumCapacity) {
    // Example: capacity 10000 drains the access queue past 1024 accesses and evicts 2000 size
    // units per round; capacity 3 gives threshold 3 and evicts at least 1.
    evictionCache =
        new LRUEvictionCache(
            maximumCapacity, // Maximum number of elements
            Math.min(maximumCapacity, 1024), // Drain the access queue when it is larger than this
            Math.max(1, (int) (maximumCapacity * 0.2)));
  }

  @Override
  public V get(Object key) {
    final V value = super.get(key);
    if (value != null) {
      this.cacheKey(value, false);
    }
    return value;
  }

  @Override
  public V put(K key, V value) {
    // The entry size must be set before the key reaches the eviction cache, whose capacity counts
    // sizes rather than entries.
    key.setEntrySize(value.getSize());
    final V oldValue = super.put(key, value);
    final boolean isNewKey;
    // A missing old value or one without a key means the eviction cache has never seen this key,
    // so it is added as new.
    if (oldValue == null || oldValue.getKey() == null) {
      isNewKey = true;
    } else {
      // To keep using the same key to avoid breaking the link
      // between the old value and this newly put value into the eviction cache
      // as they are identical by key but not guaranteed to be by reference.
      value.setKey(oldValue.getKey());
      // The eviction cache counted the key at the old value's size, which the first line may have
      // overwritten if it is the same key: it leaves the cache at that size and comes back at the
      // new one.
      oldValue.getKey().setEntrySize(oldValue.getSize());
      this.removeKey(oldValue);
      oldValue.getKey().setEntrySize(value.getSize());
      isNewKey = true;
    }
    this.cacheKey(value, isNewKey);
    return oldValue;
  }

  @Override
  public V putIfAbsent(K key, V value) {
    final V oldValue = super.putIfAbsent(key, value);
    if (oldValue == null) {
      key.setEntrySize(value.getSize());
      this.cacheKey(value, true);
    } else {
      // An existing value counts as an access; it is added as new only if it was not tracked
      // before.
      this.cacheKey(oldValue, !oldValue.isEvictable());
    }
    return oldValue;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    // Bulk operations would bypass eviction bookkeeping.
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(Object key) {
    final V oldValue = super.remove(key);
    if (oldValue != null) {
      this.removeKey(oldValue);
    }
    return oldValue;
  }

  @Override
  public boolean remove(Object key, Object value) {
    // Read before the removal so the removed value can still be dropped from the eviction cache.
    final V oldValue = super.get(key);
    boolean removed = oldValue != null && oldValue.equals(value) && super.remove(key, oldValue);
    if (removed) {
      if (oldValue == null) {
        throw new IxdaRoRuntimeException(
            "The mapping has been removed for ("
                + key
                + ", "
                + value
                + ") but the previous value could not be retrieved");
      } else if (!oldValue.equals(value)) {
        throw new IxdaRoRuntimeException(
            "The mapping has been removed for ("
                + key
                + ", "
                + value
                + ") but the previous value does not match the removed one");
      }
      this.removeKey(oldValue);
    }

    return removed;
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    final boolean replaced = super.replace(key, oldValue, newValue);
    if (replaced) {
      final boolean isNewKey;
      if (oldValue == null || oldValue.getKey() == null) {
        isNewKey = true;
      } else {
        // Use the same key to avoid breaking the link with the eviction cache.
        newValue.setKey(oldValue.getKey());
        // The key was counted at the old value's size: it leaves the eviction cache and comes back
        // at the new one.
        this.removeKey(oldValue);
        oldValue.getKey().setEntrySize(newValue.getSize());
        isNewKey = true;
      }
      this.cacheKey(newValue, isNewKey);
    }
    return replaced;
  }

  @Override
  public V replace(K key, V value) {
    final V oldValue = super.replace(key, value);
    if (oldValue != null) {
      final boolean isNewKey;
      if (oldValue.getKey() == null) {
        isNewKey = true;
      } else {
        // Use the same key to avoid breaking the link with the eviction cache.
        value.setKey(oldValue.getKey());
        // The key was counted at the old value's size: it leaves the eviction cache and comes back
        // at the new one.
        this.removeKey(oldValue);
        oldValue.getKey().setEntrySize(value.getSize());
        isNewKey = true;
      }
      this.cacheKey(value, isNewKey);
    }
    return oldValue;
  }

  @Override
  public void clear() {
    // Clearing would leave the eviction cache holding entries for removed values.
    throw new UnsupportedOperationException("Cannot clear this map");
  }

  /**
   * Marks a key as accessed in the {@link LRUEvictionCache} or adds it if it was missing.
   *
   * <p>Evicts aggregates from the map if needed to avoid busting the maximum map size.
   *
   * @param value The wrapper of the key of an aggregate that was accessed or added
   * @param isNewAggregate {@code true} if the aggregate did not already exist in the map and was
   *     thus added, {@code false} it had already been accessed in the map
   */
  protected void cacheKey(V value, boolean isNewAggregate) {
    if (!value.isEvictable()) {
      return;
    }
    K key = value.getKey();
    if (!isNewAggregate) {
      // The aggregate was already in the map, just mark it as accessed
      evictionCache.markAccessed(key);
    } else {
      // The aggregate has just been added to the map
      // Add it to the eviction cache, but also potentially evict
      // some aggregates to avoid busting the max size.
      while (!evictionCache.addNewEntry(key)) {
        List<IEvictionCache.IEvictionCacheEntry> oldKeys = evictionCache.evict();
        if (oldKeys != null) {
          for (IEvictionCache.IEvictionCacheEntry oldKey : oldKeys) {
            V evictedValue = removeAfterEviction(oldKey);
            if (evictedValue == null) {
              // An evicted key with no mapping means the map and eviction cache disagree.
              throw new IxdaRoRuntimeException("No values in the map for " + oldKey);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the key of a value removed from the map from the eviction cache.
   *
   * @param value The wrapper of the key of an aggregate that was removed
   */
  protected void removeKey(V value) {
    if (!value.isEvictable()) {
      return;
    }
    evictionCache.remove(value.getKey());
  }

  /**
   * Removes a value because of eviction.
   *
   * @param key The key of the aggregate to remove
   * @return The removed value
   */
  protected V removeAfterEviction(Object key) {
    // Calls the parent remove directly because the eviction cache has already unlinked this key.
    return super.remove(key);
  }
}
