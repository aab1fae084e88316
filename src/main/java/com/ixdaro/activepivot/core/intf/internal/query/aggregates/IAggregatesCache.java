package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Internal interface for a cache of aggregates.
 *
 * @param <V> the type of the values stored in the cache
 */
public interface IAggregatesCache<V> extends IMonitoredComponent {

  /** Invalidates the whole cache. */
  void invalidate();

  /** Invalidates only the transient entries of the cache. */
  void invalidateTransientEntries();

  /**
   * Returns the current version of the cache.
   *
   * @return the cache version.
   */
  long getCacheVersion();

  /**
   * Gets the maximum capacity of the cache.
   *
   * @return the maximum capacity of the cache.
   */
  int getCapacity();

  /**
   * Sets the maximum capacity of the cache.
   *
   * @param capacity the maximum capacity of the cache.
   */
  void setCapacity(int capacity);

  /**
   * Returns {@code true} if the cache is in include mode, and {@code false} if the cache is in
   * exclude mode.
   *
   * @return include mode or not.
   */
  boolean isIncludeMode();

  /**
   * Returns the list of measures included/excluded from this cache according to the cache mode. If
   * included/excluded measures is empty, then all measures are included/excluded.
   *
   * @return the list of measures names
   */
  Collection<String> getSelectedMeasures();

  /**
   * Changes the set of selected measures for this Aggregates Cache.
   *
   * @param include do we include these measures or exclude them.
   * @param measuresToSet the list of measures names
   */
  void setSelectedMeasures(boolean include, String... measuresToSet);

  /**
   * Discards the cache and its delegate cache.
   *
   * <p>This method also discards all the entries in the cache.
   *
   * <p>Once a cache is discarded, it should no longer be used.
   * @see IAggregatesCache#discardAsync()
   */
  void discard();

  /**
   * Discards the cache asynchronously.
   *
   * @see IAggregatesCache#discard()
   */
  CompletableFuture<Void> discardAsync();

  /**
   * Returns true if this cache has been discarded.
   *
   * @return true if the cache has been discarded
   */
  boolean isDiscarded();

  /**
   * Returns the value to which the specified key is mapped, or {@code null} if this map contains no
   * mapping for the key.
   *
   * <p>Each entry in the underlying cache accessed by {@code get} or {@link
   * #putIfAbsent(IAggregatesCacheKey, Object, int, boolean)} is the most recently used (last
   * accessed). See {@link #putIfAbsent(IAggregatesCacheKey, Object, int, boolean)}.
   *
   * @param key the key whose associated value is to be returned
   * @return the value to which the specified key is mapped, or {@code null} if this map contains no
   *     mapping for the key.
   */
  V getValue(IAggregatesCacheKey key);

  /**
   * If the specified key is not already associated with a value, associates it with the given value
   * and returns {@code null}, else returns the current value.
   *
   * <p>Each successfully inserted entry in the underlying cache becomes the most recently used
   * (last accessed). See {@link #getValue(IAggregatesCacheKey)}.
   *
   * @param key the key whose associated value is to be returned
   * @param newValue the value to be associated with the specified key
   * @param valueSize the estimated size of the value in bytes
   * @param transientEntry whether this entry is transient or not
   * @return the previous value associated with the specified key, or {@code null} if there was no
   *     mapping for the key.
   */
  V putIfAbsent(IAggregatesCacheKey key, final V newValue, int valueSize, boolean transientEntry);

  /**
   * Replaces the entry for a key only if currently mapped to a given value.
   *
   * @param key the key whose mapping is to be updated
   * @param oldValue the expected value to match
   * @param oldValueSize the estimated size of {@code oldValue} in bytes
   * @param newValue the value to be associated with the specified key
   */
  void put(IAggregatesCacheKey key, V oldValue, int oldValueSize, V newValue);

  /**
   * Removes the mapping for a key from this map if it is present.
   *
   * @param key key whose mapping is to be removed from the map
   * @return the previous value associated with {@code key}, or {@code null} if there was no mapping
   *     for {@code key}
   */
  V remove(IAggregatesCacheKey key);

  /**
   * Removes the entry for a key only if currently mapped to a given value.
   *
   * @param key key whose mapping is to be removed from the map
   * @param expectedValue the expected value to match
   * @return {@code true} if the entry was removed
   */
  boolean remove(IAggregatesCacheKey key, V expectedValue);

  /**
   * Blocks until a read lock for this aggregate cache is acquired to prevent concurrent BIN
   * eviction. This can only be called in an MVCC transaction. This is safely reentrant for the same
   * MVCC transaction.
   */
  void acquireReadLock();

  /**
   * Releases a read lock for this aggregate cache to trigger BIN eviction. This can only be called
   * in an MVCC transaction.
   */
  void releaseReadLock();

  /**
   * Creates a {@link IAggregatesCacheKey} from various runtime information available when we need
   * to query a serialized aggregate from the Aggregates cache.
   *
   * @param location location for which a compacted representation need to be computed
   * @param measure the measure for the aggregate to be cached
   * @param filter the ICubeFilter for the current branch
   * @param contextSnapshot the ContextSnapshot matching this filter
   * @param queryContext which version of the cache
   * @return a cache key containing a location and query context
   */
  IAggregatesCacheKey createCacheKey(
      ILocation location,
      IMeasureMember measure,
      final ICubeFilter filter,
      final IContextSnapshot contextSnapshot,
      final IQueryContext queryContext);

  /**
   * Populates a query context with existing streams in the datastore and ourself.
   *
   * <p>As we don't want to hold any reference to the stream (this cache depends on external sources
   * to discard itself), we stamp the streams by their ID.
   */
  void populateQueryCacheContext(IQueryContext queryContext);

  /**
   * Performs the given action for each entry in this cache until all entries have been processed
   * or the action throws an exception. Actions are performed in the thread of the caller. Exceptions
   * in the action are redirected to the invoker.
   *
   * @param action the consumer of a cache entry
   */
  void forEach(final BiConsumer<IAggregatesCacheKey, V> action);

  /**
   * Returns the number of entries currently held in the cache.
   */
  Integer getNbOfEntries();

  /**
   * Never cache 'transient' measures: either a measure that must always be recomputed, or a measure
   * dependent on a computation that must be refreshed
   */
  boolean shouldCacheMeasure(IMeasureMember measure);

  /**
   * Returns the keys of the entries currently held in the cache.
   */
  Collection<IAggregatesCacheKey> getKeys();

  /**
   * The key used to fetch aggregates in the cache.
   *
   * <p>A {@link IAggregatesCacheKey} comprises: location, dependencies (streams, epochs or version)
   */
  interface IAggregatesCacheKey extends IEvictionCache.IEvictionCacheEntry {

    /**
     * Returns the {@link ILocation} of the entry this key maps to.
     *
     * @return the location of the entry.
     */
    ILocation getLocation();

    /**
     * Returns the {@link IMeasureMember} to retrieve from the aggregate this key maps to.
     *
     * @return the measure of the entry.
     */
    IMeasureMember getMeasure();

    /**
     * Returns the {@link ICubeFilter} to retrieve from the aggregate this key maps to.
     *
     * @return the filter of the entry.
     */
    ICubeFilter getFilter();

    /**
     * Returns an unmodifiable view of the {@link Set} of {@link IContextValue} of the entry.
     *
     * @return the Context Values of the entry.
     */
    Set<IContextValue> getContextValues();
  }

  /**
   * Attach itself to a particular data version of a datastore.
   *
   * <p>The {@link IAggregatesCache} uses this information to create IManagedInstance that have a
   * lifecycle dependent from a given stream or epoch in the datastore.
   *
   * <p>OPTIONAL FEATURE: implementations not using it can just not store the values.
   */
  interface IQueryContext {

    /** Set data information of a stream to be attached to. */
    void setStamp(final IStream<?> stream, long stampInformation);

    /** Gets data information of a stream to be attached to. */
    long getStamp(final IStream<?> stream);

    /**
     * Set the cache version to use for the cache keys.
     *
     * <p>The actual key version is the one that is highest between {@code cacheVersion} and the
     * internal one of the cache.
     *
     * @param cacheVersion The version to use
     */
    void setCacheVersion(long cacheVersion);

    /** Get the cache version used to create cache keys. */
    long getCacheVersion();
  }
}
