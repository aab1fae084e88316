package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.List;

/** An eviction cache with a LRU eviction policy. */
public interface IEvictionCache {

  /**
   * Adds a new entry in the map.
   *
   * @param key the evictable entry to add in the map
   * @return true if the entry has been added, false if it was already present in the map
   */
  boolean addNewEntry(IEvictionCacheEntry key);

  /**
   * Removes the entry from the map.
   *
   * @param evictedKey the key to remove from the map
   */
  void remove(IEvictionCacheEntry evictedKey);

  /**
   * Evicts the map. It will remove the least recently used entries from the map until the map is
   * smaller or equal to its custom maximum size.
   *
   * @return the list of keys evicted
   */
  List<IEvictionCacheEntry> evict();

  /**
   * Evicts at least {@code nbEntriesToEvict} entries from the map. If the map contains less than
   * {@code nbEntriesToEvict}, then all the map is cleared.
   *
   * @param nbEntriesToEvict the number of entries to evict from the map
   * @return the list of keys evicted
   */
  List<IEvictionCacheEntry> evict(int nbEntriesToEvict);

  /**
   * Moves the key to the end of the chain, as latest to not be evicted.
   *
   * @param key to move
   */
  void markAccessed(IEvictionCacheEntry key);

  /**
   * Returns the maximum size that eviction trims the map down to.
   */
  int getCapacity();

  /**
   * This entry is a key of the cache and also a key of a root map.
   *
   * <p>By adding this interface to an object it becomes an entry in different parts of the cache logic.
   */
  interface IEvictionCacheEntry {

    /**
     * The entries form a doubly linked chain in recency order, which markAccessed and evict rely
     * on. An entry must belong to a single chain at a time.
     */
    void setNextEntry(IEvictionCacheEntry key);

    IEvictionCacheEntry getNextEntry();

    void setPreviousEntry(IEvictionCacheEntry key);

    IEvictionCacheEntry getPreviousEntry();

    /**
     * The weight of the entry, as used by eviction when it compares the map against its capacity.
     */
    int getEntrySize();

    void setEntrySize(int newValueSize);
  }
}
