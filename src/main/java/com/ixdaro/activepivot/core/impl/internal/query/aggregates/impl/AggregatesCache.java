package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AEvictionCacheEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.EvictionConcurrentMap;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.NoStorageConcurrentMap;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StampingStreamListener;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IBufferedCellSetWriterFactory;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionConcurrentMap;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ITransientCachedAggregates;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Datastructure responsible for holding the content of the cache.
 *
 * @param <V>
 *            Value added to the cache.
 */
public class AggregatesCache<V> implements IAggregatesCache<V> {

	/** Class logger */
	protected static final Logger LOGGER = Logger.getLogger(AggregatesCache.class.getName());

	/** Data holder */
	@Getter
	private ConcurrentMap<IAggregatesCache.IAggregatesCacheKey, CacheValue> aggregatesMap;

	/** Cache version */
	private final AtomicLong version = new AtomicLong(0);

	/** Capacity of cache in #aggregates */
	private final AtomicInteger cacheCapacity;

	/** Lock for controlled access to the content of this cache */
	private final ReadWriteLock cacheLock;

	/** Measures and their associated streams. Cached to avoid having to redo the stream lookup at each query */
	private final Map<String, Set<IStream<?>>> measureToStreams;

	/** The selected measures to use cache on */
	private volatile Set<String> selectedMeasures;

	/** The use cache mode */
	private volatile boolean include;

	/** Stampers used to create cache entries and to ensure cache consistency */
	private final Map<IStream<?>, StampingStreamListener> streamStampers;

	/** Cache statistics */
	private final AggregatesCacheStatistics statistics;

	private final Predicate<V> transientValuePredicate;

	/**
	 * Builds a new cache.
	 *
	 * @param availableMeasures
	 *            the set of measures available for caching
	 * @param measureHandlers
	 *            a map of measure name to the set of {@link IAggregatesContinuousHandler}s built for
	 *            this measure
	 * @param streamKeys
	 *            the {@link IStream}s indexed by their key
	 * @param description
	 *            the description of the cache
	 * @param aggregatesCacheStatistics
	 *            the statistics collected during the evaluation of cubeQueries using this cache
	 * @param shouldThrowOnUnknownMeasure
	 *            true if an exception should be thrown when selected measures does not exist
	 * @param transientValuePredicate
	 *            a predicate identifying transient cache entries
	 */
	public AggregatesCache(
			final Collection<? extends IMeasureMember> availableMeasures,
			final Map<String, Set<IAggregatesContinuousHandler<?>>> measureHandlers,
			final Map<String, IStream<?>> streamKeys,
			final IAggregatesCacheDescription description,
			final AggregatesCacheStatistics aggregatesCacheStatistics,
			final boolean shouldThrowOnUnknownMeasure,
			final Predicate<V> transientValuePredicate) {
		final Set<String> availableMeasuresName = MeasuresUtil.getMeasureNames(availableMeasures);
		final String[] measures = description.getSelectedMeasures();
		if (null != measures) {
			// Set.of throws on null elements and on duplicate names, so the measures in the
			// description must be distinct and non-null.
			this.selectedMeasures = Set.of(measures);
			// check if selected measures are valid
			final List<String> measuresNotFound = Arrays.stream(measures)
					.filter(measure -> !availableMeasuresName.contains(measure))
					.toList();

			if (!measuresNotFound.isEmpty()) {
				final String message =
						"The following measures in the "
								+ this.getClass().getSimpleName()
								+ " are not available in the pivot: "
								+ measuresNotFound
								+ ", available measures are "
								+ availableMeasuresName;
				if (shouldThrowOnUnknownMeasure) {
					throw new IxdaRoRuntimeException(message);
				} else {
					LOGGER.log(Level.WARNING, message);
				}
			}
		} else {
			this.selectedMeasures = Set.of();
		}

		this.cacheCapacity = new AtomicInteger(description.getSize());
		this.include = description.isIncludeMode();

		this.cacheLock = new ReentrantReadWriteLock();
		this.streamStampers = new HashMap<>();
		this.measureToStreams = new HashMap<>();

		// At this point the capacity is still non-negative unless description.getSize() is
		// negative. In that case doInvalidate runs before the streams are filled in, and the cache
		// starts out discarded with its later subscriptions still registered.
		invalidate();

		for (final IMeasureMember measureMember : availableMeasures) {
			final Set<IStream<?>> streamDependencies = new HashSet<>();
			final Set<IAggregatesContinuousHandler<?>> handlers =
					measureHandlers.get(measureMember.getName());
			if (handlers != null) {
				for (final IAggregatesContinuousHandler<?> handler : handlers) {
					final String streamKey = handler.getStreamKey();
					// The transaction stream is not tracked as a stream dependency
					if (streamKey.equals("TRANSACTION")) {
						continue;
					} else {
						// If streamKeys lacks the key, null is added as a dependency, and
						// computeStreamDependencies would then fail on streamStampers.get(null).
						streamDependencies.add(streamKeys.get(streamKey));
					}
				}
				// Only measures that have handlers get an entry. Other measures produce keys with
				// null stream dependencies.
				measureToStreams.put(measureMember.getName(), streamDependencies);
			}
		}

		for (final IStream<?> stream : streamKeys.values()) {
			streamStampers.put(stream, new StampingStreamListener(stream));
		}

		this.statistics = aggregatesCacheStatistics;
		if (null != this.statistics) {
			this.statistics.reset();
		}

		this.transientValuePredicate = transientValuePredicate;
	}

	@Override
	public void invalidate() {
		// Using global lock for invalidation.
		// Could be only on this partial read version.
		final Lock writeLock = cacheLock.writeLock();
		writeLock.lock();
		try {
			final int capacity = cacheCapacity.get();
			if (capacity > 0) {
				this.aggregatesMap = new EvictionConcurrentMap<>(capacity);
			} else if (capacity == 0) {
				this.aggregatesMap = new NoStorageConcurrentMap<>();
			} else {
				doInvalidate();
			}
			// Every invalidation bumps the version, including the discard path. Keys embed the
			// version read at query time (see CacheKey), so entries built before the bump can no
			// longer match later lookups.
			version.incrementAndGet();
		} finally {
			writeLock.unlock();
		}
		// Invalidation leaves the map null when the capacity is negative, and the map is also null
		// after discardAsync has run. So when the map is still non-null while the capacity is
		// negative, a discard arrived after the capacity was read under the lock; the discard is
		// retried once the write lock has been released.
		if (this.aggregatesMap != null && cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}

	@Override
	public void invalidateTransientEntries() {
		final Lock writeLock = cacheLock.writeLock();
		writeLock.lock();
		try {
			if (this.aggregatesMap != null) {
				this.aggregatesMap
						.entrySet()
						.removeIf(entry -> this.transientValuePredicate.test(entry.getValue().value));
			}
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void setCapacity(final int capacity) {
		final Lock writeLock = cacheLock.writeLock();
		writeLock.lock();
		try {
			int currentCapacity;
			boolean discarded = false;
			// A CAS loop so that a concurrent discard (capacity set to -1) is never overwritten.
			// Once the cache is discarded, it stays discarded and a later capacity value is
			// ignored.
			do {
				currentCapacity = cacheCapacity.get();
				if (currentCapacity < 0) {
					// The cache is discarded
					discarded = true;
					break;
				}
			} while (!cacheCapacity.compareAndSet(currentCapacity, capacity));
			if (!discarded) {
				invalidate();
			}
		} finally {
			writeLock.unlock();
		}
		// Re-checks the capacity outside the lock, because a discard that raced with this call
		// could not take the write lock while it was held here.
		if (cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}

	@Override
	public CompletableFuture<Void> discardAsync() {
		// The capacity goes negative before the clearing is scheduled. Readers that see -1 then
		// treat the cache as discarded, and releaseReadLock will also try to discard.
		cacheCapacity.set(-1);
		// A null map means the cache has already been discarded and there is nothing left to
		// clear, so an already-completed future is returned.
		if (this.aggregatesMap != null) {
			return CompletableFuture.runAsync(() -> {
				final Lock writeLock = cacheLock.writeLock();
				writeLock.lock();
				try {
					doInvalidate();
					version.incrementAndGet();
				} finally {
					writeLock.unlock();
				}
			});
		}
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * This is the terminal discard state: the map becomes null and every stream listener is
	 * unsubscribed and forgotten. Callers must hold the write lock.
	 */
	private void doInvalidate() {
		this.aggregatesMap = null;
		// After this runs, measureToStreams is empty, so keys created later record no stream
		// stamps.
		measureToStreams.clear();
		streamStampers.values().forEach(StampingStreamListener::unsubscribe);
		streamStampers.clear();
	}

	@Override
	public void discard() {
		cacheCapacity.set(-1);
		tryDoDiscard();
	}

	/**
	 * Try to discard the cache. Fails if the cache is no longer discarded or if it is locked, in
	 * which case {@link #releaseReadLock()} will discard the cache when it is released.
	 *
	 * @return whether the cache has actually been discarded.
	 */
	protected boolean tryDoDiscard() {
		if (cacheCapacity.get() >= 0) {
			// There has been a change of capacity >= 0, we don't need to discard anymore.
			// Note that unlike all other cache-modifying operations, we don't need to be locked to
			// check that. This is because a discard operation could only be interrupted by a
			// capacity change ; if discard() comes right before setCapacity(),
			// setCapacity()->invalidate() will discard the cache for us.
			return false;
		}
		// acquire (for real -- unlike releaseReadLock) a (write) lock before clearing the cache.
		final Lock writeLock = cacheLock.writeLock();
		// tryLock rather than lock, so a discard never waits behind readers. If another holder has
		// the lock, releaseReadLock or the capacity re-check in invalidate/setCapacity will retry
		// the discard later.
		boolean acquired = writeLock.tryLock(); // no waiting : if we fail, our job is done.
		if (!acquired) {
			return false;
		}
		try {
			// set the aggregatesMap to null in discard mode
			if (this.aggregatesMap != null) {
				// The write lock is reentrant, so invalidate can take it again here. Since the
				// capacity is negative, invalidate reaches doInvalidate, which nulls the map,
				// unsubscribes the stampers and bumps the version.
				invalidate();
			}
		} finally {
			writeLock.unlock();
		}
		return true;
	}

	@Override
	public boolean isDiscarded() {
		return cacheCapacity.get() < 0;
	}

	@Override
	public long getCacheVersion() {
		return version.get();
	}

	@Override
	public int getCapacity() {
		return this.cacheCapacity.get();
	}

	@Override
	public void forEach(final BiConsumer<IAggregatesCacheKey, V> consumer) {
		// Uses the write lock, not the read lock, so that no puts or removals that run under the
		// read lock can interleave with the iteration.
		final Lock lock = cacheLock.writeLock();
		lock.lock();
		try {
			if (this.aggregatesMap != null) {
				for (final CacheValue cachedValue : this.aggregatesMap.values()) {
					consumer.accept(cachedValue.getKey(), cachedValue.getValue());
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Integer getNbOfEntries() {
		// Avoid locking.
		final ConcurrentMap<IAggregatesCache.IAggregatesCacheKey, CacheValue> currentMap = this.aggregatesMap;
		if (currentMap == null) {
			return null;
		}
		int size = 0;
		for (final CacheValue value : currentMap.values()) {
			// This sums the stored value sizes rather than counting map entries. For example, two
			// entries of sizes 3 and 5 give 8.
			size += value.getSize();
		}
		return size;
	}

	@Override
	public V getValue(final IAggregatesCacheKey key) {
		final ConcurrentMap<IAggregatesCache.IAggregatesCacheKey, CacheValue> currentAggregatesMap =
				this.aggregatesMap; // This ensures that not state is removed under the get.
		if (null == currentAggregatesMap) {
			return null;
		}

		final CacheValue cachedValue = currentAggregatesMap.get(key);
		if (null != this.statistics) {
			// Record cache hit / miss. Note that nothing is locked so the cache might have changed
			// since the locking in the computation. We may then report a miss then a hit.
			if (cachedValue != null) {
				this.statistics.recordCacheHit(key);
			} else {
				this.statistics.recordCacheMiss();
			}
		}
		return null == cachedValue ? null : cachedValue.getValue();
	}

	/**
	 * Checks whether the entry with the given {@code key} is transient.
	 *
	 * @param key
	 *            the key of the entry, which must be present in the cache
	 *
	 * @return {@code true} if the entry is transient, {@code false} otherwise.
	 */
	public boolean isTransient(final IAggregatesCacheKey key) {
		// The key must be present and the map non-null; otherwise this throws
		// NullPointerException.
		final CacheValue cachedValue = this.aggregatesMap.get(key);
		return this.transientValuePredicate.test(cachedValue.value);
	}

	@Override
	public Collection<IAggregatesCacheKey> getKeys() {
		final ConcurrentMap<IAggregatesCache.IAggregatesCacheKey, CacheValue> map = this.aggregatesMap;
		return map != null ? map.keySet() : Collections.emptyList();
	}

	@Override
	public V putIfAbsent(
			final IAggregatesCacheKey key,
			final V value,
			final int valueSize,
			final boolean isEvictable) {
		final CacheValue newValue = new CacheValue(key, value, valueSize, isEvictable);
		// The map must be non-null here, so callers are expected to check that the cache is not
		// discarded (usually while holding the read lock). If a value is already present, the
		// existing value is returned and the new one is dropped.
		final CacheValue oldValue = this.aggregatesMap.putIfAbsent(key, newValue);
		if (oldValue != null) {
			if (null != this.statistics) {
				this.statistics.recordCacheHit(key);
			}
			return oldValue.getValue();
		} else {
			return null;
		}
	}

	@Override
	public void put(
			final IAggregatesCacheKey key,
			final V value,
			final int valueSize,
			final V acceptablePreviousValue) {
		final CacheValue cachedValue = new CacheValue(key, value, valueSize);
		// This is a plain putIfAbsent on a new key. Replacement is allowed only when the current
		// value equals acceptablePreviousValue, and that argument must be non-null whenever a
		// value already exists.
		final CacheValue oldCachedValue = this.aggregatesMap.putIfAbsent(key, cachedValue);
		if (oldCachedValue != null) {
			if (acceptablePreviousValue.equals(oldCachedValue.getValue())) {
				// Compares the size against the whole cache capacity. For example, with a capacity
				// of 100, a value of size 120 causes the old entry to be removed instead of
				// replaced.
				if (valueSize <= this.cacheCapacity.get()) {
					// there is already an entry in the cache : replace it by the new value
					this.aggregatesMap.put(key, cachedValue);
				} else {
					// if the value is too large to fit in the cache, remove the old value (the new
					// one does not fit -- the fact that the old one does fit doesn't matter, since
					// the value size probably increased)
					this.aggregatesMap.remove(key);
				}
			} else {
				throw new IxdaRoRuntimeException(
						"Adding an already existing entry to the cache: " + cachedValue);
			}
		}
	}

	@Override
	public void acquireReadLock() {
		cacheLock.readLock().lock();
	}

	@Override
	public V remove(final IAggregatesCacheKey key) {
		final CacheValue oldCachedValue = this.aggregatesMap.remove(key);
		return oldCachedValue != null ? oldCachedValue.getValue() : null;
	}

	@Override
	public boolean remove(final IAggregatesCacheKey key, final V value) {
		final CacheValue cachedValue = new CacheValue(key, value);
		// The probe CacheValue has a size of 0. This does not matter, because CacheValue equality
		// uses only the owning cache, the key and the value.
		return this.aggregatesMap.remove(key, cachedValue);
	}

	@Override
	public void releaseReadLock() {
		cacheLock.readLock().unlock();
		// If we should discard cache (which means that the capacity was lower than 0 when the aggregates
		// were added), discard now. Note that we might fail (since need a write lock) and this is fine
		// (we answer the query correctly, but the results are not cached)
		if (cacheCapacity.get() < 0) {
			tryDoDiscard();
		}
	}

	@Override
	public IAggregatesCacheKey createCacheKey(
			final ILocation loc,
			final IMeasureMember measure,
			final ICubeFilter filter,
			final IContextSnapshot contextValues,
			final IQueryContext queryContext) {
		return new CacheKey(loc, measure, filter, contextValues, queryContext);
	}

	@Override
	public void populateQueryCacheContext(final IQueryContext queryContext) {
		// The version is captured before the stamps are read. A key is therefore built against the
		// version in effect when the query started.
		queryContext.setCacheVersion(getCacheVersion());

		cacheLock.readLock().lock();
		try {
			// The stampers map is read under the read lock so that a concurrent doInvalidate
			// cannot clear it during the iteration.
			streamStampers.forEach((stream, stampingListener) -> {
				queryContext.setStamp(stream, stampingListener.getStamp());
			});
		} finally {
			cacheLock.readLock().unlock();
		}
	}

	/**
	 * Holds a cached value and is stored in the cache content.
	 *
	 */
	private class CacheValue implements IEvictionConcurrentMap.IEvictionConcurrentMapValue<IAggregatesCache.IAggregatesCacheKey> {
		/** The key. */
		protected IAggregatesCache.IAggregatesCacheKey key;
		/** The concrete value stored in the cache. */
		protected final V value;
		/** Size of the value. */
		protected final int valueSize;
		/** Whether this cache entry is evictable */
		protected final boolean isEvictable;

		/**
		 * Constructor.
		 *
		 * @param key The value key
		 * @param value The value
		 * @param valueSize The value size
		 * @param isEvictable Whether this cache entry is evictable
		 */
		public CacheValue(final IAggregatesCacheKey key, final V value, final int valueSize, final boolean isEvictable) {
			this.key = key;
			this.value = value;
			this.valueSize = valueSize;
			this.isEvictable = isEvictable;
		}

		/**
		 * The default constructor, assuming the value is safe for eviction.
		 *
		 * @param key The value key
		 * @param value The value
		 * @param valueSize The value size
		 */
		public CacheValue(final IAggregatesCacheKey key, final V value, final int valueSize) {
			this(key, value, valueSize, true);
		}

		/**
		 * The simple constructor, useful when the size is not required.
		 *
		 * @param key The value key
		 * @param value The value
		 */
		public CacheValue(final IAggregatesCacheKey key, final V value) {
			this(key, value, 0, true);
		}

		@Override
		public IAggregatesCacheKey getKey() {
			return this.key;
		}

		@Override
		public void setKey(final IAggregatesCacheKey key) {
			this.key = key;
		}

		@Override
		public boolean isEvictable() {
			return this.isEvictable;
		}

		/**
		 * Returns the concrete value stored in the cache.
		 *
		 * @return The concrete value stored in the cache
		 */
		public V getValue() {
			return this.value;
		}

		@Override
		public int getSize() {
			return this.valueSize;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The owning cache is part of the hash, so values from different caches never compare
			// equal. The size and the evictable flag are deliberately not part of equality.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + (this.key == null ? 0 : this.key.hashCode());
			result = prime * result + (this.value == null ? 0 : this.value.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final CacheValue other = (CacheValue) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (this.key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!this.key.equals(other.key)) {
				return false;
			}
			if (this.value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!this.value.equals(other.value)) {
				return false;
			}
			return true;
		}

		private AggregatesCache<V> getOuterType() {
			return AggregatesCache.this;
		}

	}

	/***
	 * Key to identify a cache entry.
	 *
	 */
	private class CacheKey extends AEvictionCacheEntry implements IAggregatesCacheKey {

		/** The location to evaluate. */
		protected final ILocation location;
		/** The measure to evaluate. */
		protected final IMeasureMember measure;
		/** The cube filter that is not taken from the context. */
		protected final ICubeFilter filter;
		/** The context values used in the evaluation. */
		protected final Set<IContextValue> contextValues;
		/** The cache version. */
		protected final long cacheVersion;
		/** Keeping track of the stream versions */
		protected final TObjectLongMap<IStream<?>> streamDependencies;

		/** The size */
		private int size;

		/**
		 * Constructor.
		 *
		 * @param location The location to evaluate
		 * @param measure The measure to evaluate
		 * @param filter The cube filter that is not taken from the context
		 * @param contextValues The context values
		 * @param queryContext The queryContext that will gather information on the stamp of the stream have
		 *            been listened at query level.
		 */
		public CacheKey(
				final ILocation location,
				final IMeasureMember measure,
				final ICubeFilter filter,
				final IContextSnapshot contextValues,
				final IQueryContext queryContext) {
			this.location = location;
			this.measure = measure;
			this.filter = filter;
			this.contextValues = selectContextValues(contextValues);
			this.cacheVersion = queryContext.getCacheVersion();
			this.streamDependencies = computeStreamDependencies(queryContext);
			this.size = 0;
		}

		/**
		 * Computes the required stream which may have an impact on the cache entry;
		 *
		 * @param queryContext The query context
		 * @return The stream stamps associated the measure
		 */
		protected TObjectLongMap<IStream<?>> computeStreamDependencies(final IQueryContext queryContext) {
			// This stays null when the measure has no non-transaction streams. Equality and the
			// hash both handle that null.
			TObjectLongMap<IStream<?>> measureStamps = null;
			final Set<IStream<?>> currentStreamDependencies = measureToStreams.get(this.measure.getName());
			if (currentStreamDependencies != null) {
				for (final IStream<?> stream : currentStreamDependencies) {
					// Subscribing the stamper makes stream events advance its stamp. The stamp
					// stored in the key is the one captured in the query context, so a change on
					// the stream makes later keys differ from this one.
					AggregatesCache.this.streamStampers.get(stream).subscribe();
					final long stamp = queryContext.getStamp(stream);
					if (measureStamps == null) {
						measureStamps = new TObjectLongHashMap<>();
					}
					measureStamps.put(stream, stamp);
				}
			}
			return measureStamps;
		}

		/**
		 * Returns {@code this.size}.
		 * 
		 * @return {@link #size}
		 */
		@Override
		public int getEntrySize() {
			return size;
		}

		/**
		 * Sets the given value to {@link #size}.
		 * 
		 * @param size the new size
		 */
		@Override
		public void setEntrySize(int size) {
			this.size = size;
		}

		/**
		 * Selects only required context values.
		 *
		 * @param contextValues The actual context
		 * @return The mutable set of values required for a measure
		 */
		protected Set<IContextValue> selectContextValues(final IContextSnapshot contextValues) {
			final Set<Class<? extends IContextValue>> contextDependencies =
					this.measure.getContextDependencies();
			final Set<IContextValue> values = new HashSet<>();
			if (contextDependencies != null) {
				for (final Class<? extends IContextValue> contextClass : contextDependencies) {
					// The cube filter is excluded from the context values because it is held in
					// the separate filter field.
					if (contextClass != ICubeFilter.class) {
						// A dependency that is absent from the snapshot may add null to the set.
						values.add(contextValues.get(contextClass));
					}
				}
			}
			return values;
		}

		@Override
		public ILocation getLocation() {
			return location;
		}

		@Override
		public IMeasureMember getMeasure() {
			return measure;
		}

		@Override
		public ICubeFilter getFilter() {
			return filter;
		}

		@Override
		public Set<IContextValue> getContextValues() {
			return contextValues;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append(this.location)
					.append(" ")
					.append(this.measure)
					.append(" ")
					.append(this.filter);

			builder.append(" [ ");
			if (streamDependencies != null) {
				streamDependencies.forEachEntry((stream, stamp) -> {
					builder.append(stream.getType());
					builder.append("-");
					builder.append(stamp);
					builder.append(" ");
					return true;
				});
			}
			builder.append("]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result =
					prime * result + (int) (this.cacheVersion ^ (this.cacheVersion >>> 32));
			result = prime * result + (this.contextValues == null ? 0 : this.contextValues.hashCode());
			result = prime * result + (this.filter == null ? 0 : this.filter.hashCode());
			result = prime * result + (this.location == null ? 0 : this.location.hashCode());
			result = prime * result + (this.measure == null ? 0 : this.measure.hashCode());
			result =
					prime * result + (this.streamDependencies == null ? 0 : this.streamDependencies.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final CacheKey other = (CacheKey) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			// The version is compared first, as it is the cheapest field and differs after any
			// invalidation.
			if (this.cacheVersion != other.cacheVersion) {
				return false;
			}
			if (this.contextValues == null) {
				if (other.contextValues != null) {
					return false;
				}
			} else if (!this.contextValues.equals(other.contextValues)) {
				return false;
			}
			if (this.filter == null) {
				if (other.filter != null) {
					return false;
				}
			} else if (!this.filter.equals(other.filter)) {
				return false;
			}
			if (this.location == null) {
				if (other.location != null) {
					return false;
				}
			} else if (!this.location.equals(other.location)) {
				return false;
			}
			if (this.measure == null) {
				if (other.measure != null) {
					return false;
				}
			} else if (!this.measure.equals(other.measure)) {
				return false;
			}
			if (this.streamDependencies == null) {
				if (other.streamDependencies != null) {
					return false;
				}
			} else if (!this.streamDependencies.equals(other.streamDependencies)) {
				return false;
			}
			return true;
		}

		private AggregatesCache<V> getOuterType() {
			return AggregatesCache.this;
		}
	}

	// Very simplified monitoring
	protected static final List<IProperty> availableAttributes = Arrays.asList(
			new Property("Nb of {location,measure} entries", "NbOfEntries"),
			new Property("Capacity"));

	protected static final List<IOperationInfo> availableOperations;

	static {
		final List<IOperationInfo> operations = new ArrayList<>();
		operations.add(new SimpleCallOperationInfo(
				"invalidate",
				"Invalidate all the data in the cache"));
		operations.add(new OperationInfo(
				"setCapacity",
				"Set new capacity for the cache",
				new String[] { "capacity" },
				new Class[] { Integer.class },
				null));
		availableOperations = Collections.unmodifiableList(operations);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public IStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	@Override
	public boolean shouldCacheMeasure(final IMeasureMember measure) {
		// An empty selection caches every measure, whatever the mode. Otherwise, include mode
		// caches only the listed measures and exclude mode caches all measures except those
		// listed.
		if (selectedMeasures.isEmpty()) {
			return true;
		}

		final boolean isContained = selectedMeasures.contains(measure.getName());
		return include == isContained;
	}

	@Override
	public boolean isIncludeMode() {
		return include;
	}

	@Override
	public Collection<String> getSelectedMeasures() {
		return selectedMeasures;
	}

	@Override
	public void setSelectedMeasures(final boolean includeMode, final String... selectedMeasures) {
		this.include = includeMode;
		// Set.of throws on duplicate or null names. Changing the selection invalidates the whole
		// cache, and because the mode and set are written separately, a concurrent reader may
		// briefly see the new mode with the old set.
		this.selectedMeasures = Set.of(selectedMeasures);

		invalidate();
	}

	/**
	 * Creates an {@link AggregatesCache} that is populated with {@link ICachedAggregates} and is
	 * compatible with the cubeQuery evaluation.
	 *
	 * @param availableMeasures all the measures known to be cached
	 * @param measureHandlers   the handlers previously sorted per measures
	 * @param streamKeys        the streams indexed by their key
	 * @param description       the description of the cache
	 * @param statistics        the statistics of the cache populated during the evaluation of cubeQueries
	 *                          using this cache
	 * @param shouldThrowOnUnknownMeasure Whether to throw or log a warning if
	 *                          the selected measures parameters do not exist
	 * @return the cache
	 */
	public static AggregatesCache<ICachedAggregates> createPivotCache(
			final Collection<? extends IMeasureMember> availableMeasures,
			final Map<String, Set<IAggregatesContinuousHandler<?>>> measureHandlers,
			final Map<String, IStream<?>> streamKeys,
			final IAggregatesCacheDescription description,
			final AggregatesCacheStatistics statistics,
			final boolean shouldThrowOnUnknownMeasure) {

		return new AggregatesCache<>(
				availableMeasures,
				measureHandlers,
				streamKeys,
				description,
				statistics,
				shouldThrowOnUnknownMeasure,
				ITransientCachedAggregates.class::isInstance);
	}

	/**
	 * Writes the entire content of the cache.
	 * 
	 * <p>
	 * Does nothing if the cache is discarded.
	 * 
	 * @param cache
	 *            The cache to serialize
	 * @param writerFactory
	 *            The factory of a writer to use for each chunk of cached results
	 */
	public static void writeEntireCache(
			final IAggregatesCache<? extends ICachedAggregates> cache,
			final IBufferedCellSetWriterFactory writerFactory) {
		// Does nothing on a discarded cache, because forEach skips a null map.
		cache.forEach((key, aggregates) -> aggregates.writeResult(key.getMeasure(), writerFactory));
	}

}
