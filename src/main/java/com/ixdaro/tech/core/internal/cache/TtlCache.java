package com.ixdaro.tech.core.internal.cache;

import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

/**
 * Like a {@link java.util.function.Supplier}, but with a new instance created after a certain time.
 *
 * 
 * @param <K>
 *            The type of the keys used in the cache
 * @param <V>
 *            The type of the value to cache
 */
public class TtlCache<K, V> implements Serializable {

	/** Generated serial UID. */
	private static final long serialVersionUID = 60106L;

	/**
	 * Value used as {@link #timeToLiveMilli} to indicate that entries live forever
	 */
	public static final long NO_EXPIRATION = -1L;

	/**
	 * Duration in milliseconds during which an object is considered valid.
	 */
	private final long timeToLiveMilli;

	/**
	 * Each key maps to its value and the lock that serialises recomputation of that key. The map
	 * is transient; writeReplace serialises only the settings, so entries are never written.
	 */
	private final transient ConcurrentMap<K, IPair<CachedValue<V>, Lock>> cachedValues;

	private final SerializableFunction<K, V> cacheMissValueSupplier;

	private final SerializableBiConsumer<K, V> onExpired;

	private final ITimeSupplier clock;

	/**
	 *
	 * @param cacheMissValueSupplier
	 *            supplier to generate the "default" value. Must not return null.
	 * @param timeToLive
	 *            Duration in milliseconds during which the same object is returned by {@link #get(Object)} before
	 *            the {@code cacheMissValueSupplier} supplier is invoked to generate a new one.
	 *            There is no TTL when it equals {@link #NO_EXPIRATION}.
	 */
	public TtlCache(SerializableFunction<K, V> cacheMissValueSupplier, long timeToLive) {
		// By default, expiring or discarding a value does nothing.
		this(cacheMissValueSupplier, timeToLive, (k, v) -> {
			// by default do nothing on expire
		});
	}

	public TtlCache(
			SerializableFunction<K, V> cacheMissValueSupplier,
			long timeToLive,
			SerializableBiConsumer<K, V> onExpired) {
		this(cacheMissValueSupplier, timeToLive, onExpired, SystemTimeSupplier.INSTANCE);
	}

	/**
	 * @param cacheMissValueSupplier
	 *            supplier to generate the "default" value.
	 * @param timeToLive
	 *            Duration in milliseconds during which the same object is returned by {@link #get(Object)} before
	 *            the {@code cacheMissSupplier} supplier is invoked to generate a new one.
	 *            There is no TTL when it equals {@link #NO_EXPIRATION}.
	 * @param onExpired
	 *            to register last generated value if none was generated.
	 *            Used when the cache is destroyed due to {@link #invalidate(Object)} before anything was generated.
	 *            It can also be a hook to do any additional actions when an entry is evicted.
	 * @param clock
	 *            provides the current time to check for expiration
	 */
	public TtlCache(
			SerializableFunction<K, V> cacheMissValueSupplier,
			long timeToLive,
			SerializableBiConsumer<K, V> onExpired,
			ITimeSupplier clock) {
		this.timeToLiveMilli = timeToLive;
		this.cacheMissValueSupplier = cacheMissValueSupplier;
		this.cachedValues = new ConcurrentHashMap<>();
		this.onExpired = onExpired;
		// Only the clock is null-checked; the supplier and onExpired are stored as given.
		this.clock = Objects.requireNonNull(clock, "TimeSupplier argument 'clock' should not be null");
	}

	/**
	 * @return the number of entries in the cache, including expired ones. See {@link #getValidItemsCount()} to
	 *         count the number of items which are still valid.
	 */
	public int getSize() {
		return this.cachedValues.size();
	}

	/**
	 * @return the Duration in milliseconds during which an object is considered valid.
	 */
	public long getTimeToLive() {
		return this.timeToLiveMilli;
	}

	/**
	 * @param cachedValue
	 *            some cached value, must not be null
	 * @return {@code true} if a cached value is still valid
	 */
	protected boolean isValid(CachedValue<V> cachedValue) {
		// Valid means not a placeholder, not invalidated (invalidTime -1), and within the TTL.
		// Example: TTL 1000 and created at 5000 gives valid until 5999; at 6000, 5000 > 5000
		// fails.
		return !cachedValue.beingCreated
				&& cachedValue.invalidTime == -1
				&& (timeToLiveMilli == NO_EXPIRATION
						|| cachedValue.creationTime > this.clock.currentTimeMillis() - timeToLiveMilli);
	}

	/**
	 * Update {@link #cachedValues} unless the existing entry was invalidated at or after the given creation time.
	 *
	 * @param key
	 *            entry key
	 * @param value
	 *            new value
	 * @param creationTime
	 *            creation time of this value
	 * @param lock
	 *            lock to use for this value
	 * @return {@code true} is the value was best added before some other, {@code false} if some other thread added
	 *         another entry for this key and we kept the newest one.
	 */
	protected boolean tryUpdateValue(K key, V value, long creationTime, Lock lock) {
		// if there is no entry in cachedValues for this key, add current value
		// if a more recent entry exists, we keep it
		// otherwise overwrite entry

		IPair<CachedValue<V>, Lock> computeResult = this.cachedValues.compute(key, (k, valueAndLockBeforeInsertion) -> {

			if (valueAndLockBeforeInsertion == null) {
				return new Pair<>(new CachedValue<>(value, creationTime), lock);
			}
			// there is an entry, compare invalidation time to see if we keep it or use our new value
			if (valueAndLockBeforeInsertion.getLeft().invalidTime >= creationTime) {
				return valueAndLockBeforeInsertion;
			}

			// Replacement pairs carry the caller's lock, so a key keeps the same lock across
			// recomputations.
			return new Pair<>(new CachedValue<>(value, creationTime), lock);

		});

		// Works because NO_EXPIRATION and NOT_INVALIDATED are both -1. True only when the stored
		// entry is the fresh, uninvalidated one.
		return computeResult.getLeft().invalidTime == NO_EXPIRATION;
	}

	/**
	 *
	 * @param key
	 *            for which the returned value must be unique and stable over time.
	 * @return valid value, computed if there is no valid value
	 */
	public V get(K key) {

		// NB There is a lot of code in this function, but the earlier code in in the function,
		// the more often it is used, and in the end we want to be mostly in the first portion of this function,
		// because it does merely read from the map

		// try to get an existing  value: check if we already have a value created by another thread
		IPair<CachedValue<V>, Lock> valueAndLock =
				// If there is no entry for this key, put a very old value instead.
				// We use such a very old value (instead of null)
				// so that we don't need to look for extra cases in the rest of the code.
				this.cachedValues.computeIfAbsent(
						key,
						k -> new Pair<>(
								CachedValue.temporary(clock.currentTimeMillis() - 1),
								new ReentrantLock()));

		// check if the current value is valid before doing anything
		Lock lock = valueAndLock.getRight();

		// Fast path with no lock. The pair read here is a snapshot; CachedValue fields are final.
		if (isValid(valueAndLock.getLeft())) {
			return valueAndLock.getLeft().value;
		}

		// value is not valid: we will try to compute it
		// but to improve performance, we don't want to do it multiple times

		// try to grab the lock to compute the new value
		lock.lock();
		try {
			// value might have been computed while we were waiting for the lock
			IPair<CachedValue<V>, Lock> currentValueAndLock = this.cachedValues.get(key);
			if (currentValueAndLock != null) {
				valueAndLock = currentValueAndLock;
			}
			if (isValid(valueAndLock.getLeft())) {
				return valueAndLock.getLeft().value;
			}

			CachedValue<V> previousValue = valueAndLock.getLeft();
			// Placeholders hold no value to expire. An invalidated entry is not a placeholder, so
			// onExpired receives its null value here.
			if (!previousValue.beingCreated) {
				// notify that we start computing new value
				this.onExpired.accept(key, previousValue.value);
			}

			// Invalidation in the same millisecond as creationTime also fails the update. The loop
			// then recomputes until an update sticks.
			while (true) {
				// create new value
				// as we could be here due to invalidation, we need to record the creation time before we compute value
				long creationTime = clock.currentTimeMillis();
				// Runs under the per-key lock. An exception propagates after the unlock in
				// finally, and the entry stays invalid, so the next get retries.
				V createdValue = this.cacheMissValueSupplier.apply(key);
				if (tryUpdateValue(key, createdValue, creationTime, lock)) {
					// the value was best added before another invalidation
					return createdValue;
				} else {
					// someone invalidated this value
					// notify that we created a value while we were no longer the only thread computing it
					this.onExpired.accept(key, createdValue);
				}
			}
		} finally {
			// Always released, including when the supplier or onExpired throws.
			lock.unlock();
		}
	}

	/**
	 * @param key
	 * @return Value for the given key, or null if there is no valid value
	 */
	public V getOrNull(K key) {
		return getOrElse(key, null);
	}

	public boolean containsValidValueForKey(K key) {
		// The entry can be removed between containsKey and get, hence the null check.
		if (this.cachedValues.containsKey(key)) {
			IPair<CachedValue<V>, Lock> valueAndLock = this.cachedValues.get(key);
			if (valueAndLock != null) {
				final CachedValue<V> cachedValue = valueAndLock.getLeft();
				return isValid(cachedValue);
			}
		}
		return false;
	}

	/**
	 * @param key
	 * @param defaultValue
	 * @return Value for the given key, or defaultValue if there is no valid value
	 */
	public V getOrElse(K key, V defaultValue) {
		// Never computes or inserts, unlike get.
		IPair<CachedValue<V>, Lock> valueAndLock = this.cachedValues.get(key);
		if (valueAndLock != null) {

			CachedValue<V> cachedValue = valueAndLock.getLeft();

			if (isValid(cachedValue)) {
				return cachedValue.value;
			}
		}
		return defaultValue;
	}

	/**
	 * Makes the current value invalid. The next {@link #get(Object)} call will regenerate a new value.
	 *
	 * @param key
	 *            whose cached value has to be invalidated
	 */
	public void invalidate(K key) {
		// Captured so that onExpired runs after compute, outside the map's per-key update.
		AtomicReference<V> valueToExpireReference = new AtomicReference<>();
		this.cachedValues.compute(key, (k, valueAndLock) -> {
			// The marker's invalidTime makes any computation that started at or before now lose in
			// tryUpdateValue.
			if (valueAndLock == null) {
				// if there is no value associated to a key then put invalid
				// object in order to read/modify them atomically
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), new ReentrantLock());
			}
			// No value yet, but the marker makes the in-flight get discard its result and
			// recompute.
			if (valueAndLock.getLeft().beingCreated) {
				// if the cache item is being created, invalidate it without expiring any value
				return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
			}

			valueToExpireReference.set(valueAndLock.getLeft().value);
			return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
		});

		V valueToExpire = valueToExpireReference.get();
		// An entry that was already invalidated holds null, so no callback is made for it.
		if (valueToExpire != null) {
			// notify that we expire a very old value and that we are not going to update it yet
			this.onExpired.accept(key, valueToExpire);
		}
	}

	/**
	 * Invalidate cache items dedicated to removed keys.
	 *
	 * @param predicate
	 *            use to choose items to invalidate. Applied on keys.
	 */
	public void invalidate(Predicate<? super K> predicate) {
		// Unlike invalidate(K), entries being created are left untouched, and onExpired runs
		// inside replaceAll, even for null values.
		this.cachedValues.replaceAll((key, valueAndLock) -> {

			if (!predicate.test(key)) {
				// predicate doesn't match this entry, don't modify it
				return valueAndLock;
			}

			if (valueAndLock.getLeft().beingCreated) {
				// if the cache item is being recreated then don't invalid it
				return valueAndLock;
			}

			this.onExpired.accept(key, valueAndLock.getLeft().value);

			return new Pair<>(CachedValue.invalid(clock.currentTimeMillis()), valueAndLock.getRight());
		});

	}

	/**
	 * Invalidate all key/value pairs on cache.
	 */
	public void invalidateAll() {
		invalidate(k -> true);
	}

	/**
	 * Clear the whole cache. The next calls to get will generate new values for each key.
	 *
	 */
	public void clear() {
		// Invalidating first gives onExpired every stored value before the entries are dropped.
		invalidateAll();
		this.cachedValues.clear();
	}

	public int getValidItemsCount() {
		LongAdder i = new LongAdder();
		this.cachedValues.forEach((k, valueAndLock) -> {
			if (isValid(valueAndLock.getLeft())) {
				i.increment();
			}
		});
		return i.intValue();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [timeToLive=");
		builder.append(this.timeToLiveMilli);
		builder.append(" ms, size=");
		builder.append(this.cachedValues.size());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * A cached value with its creation and invalidation times.
	 *
	 * @param <V>
	 *            The type of the cached value
	 */
	static public class CachedValue<V> {

		protected final boolean beingCreated;
		/**
		 * Same value as NO_EXPIRATION. isValid and tryUpdateValue compare against -1 and
		 * NO_EXPIRATION and rely on the two being equal.
		 */
		protected static final long NOT_INVALIDATED = -1;

		protected final V value;
		protected final long creationTime;
		protected final long invalidTime;

		/**
		 * A null value with creation time 0; isValid rejects it whatever the TTL.
		 */
		public static <V> CachedValue<V> invalid(long time) {
			return new CachedValue<V>(null, 0, time, false);
		}

		/**
		 * get passes now-1 as invalidTime so that any value created afterwards wins in
		 * tryUpdateValue.
		 */
		public static <V> CachedValue<V> temporary(long time) {
			return new CachedValue<V>(null, 0, time, true);
		}

		protected CachedValue(V value, long time) {
			this(value, time, NOT_INVALIDATED, false);
		}

		/**
		 * @param value
		 * @param creationTime
		 * @param invalidTime
		 *            the time at which the value was invalidated
		 * @param beingCreated
		 *            Is the value currently being created? Observed {@code false} after the value has been created
		 *            successfully. If an exception occurs during the value creation, then {@code true} is observed
		 *            but no new value will have been set for this key.
		 */
		protected CachedValue(V value, long creationTime, long invalidTime, boolean beingCreated) {
			this.value = value;
			this.creationTime = creationTime;
			this.invalidTime = invalidTime;
			this.beingCreated = beingCreated;
		}

		/**
		 * beingCreated is ignored by hashCode and equals, so a placeholder and an invalid marker
		 * with the same times compare equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (this.invalidTime ^ (this.invalidTime >>> 32));
			result = prime * result + (int) (this.creationTime ^ (this.creationTime >>> 32));
			result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			@SuppressWarnings("rawtypes")
			CachedValue other = (CachedValue) obj;
			if (this.creationTime != other.creationTime)
				return false;
			if (this.invalidTime != other.invalidTime)
				return false;
			if (this.value == null) {
				if (other.value != null)
					return false;
			} else if (!this.value.equals(other.value))
				return false;
			return true;
		}

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append("CachedValue [value=");
			b.append(this.value);
			b.append(", creationTime=");
			b.append(this.creationTime);
			b.append(", invalidTime=");
			b.append(this.invalidTime);
			b.append("]");
			return b.toString();
		}

	}

	/**
	 * Reference to a {@link TtlCache}, but with the necessary elements to recreate the cache.
	 *
	 * 
	 * @param <K>
	 *            The type of the keys used in the cache
	 * @param <V>
	 *            The type of the value to cache
	 */
	public final static class SerializedTtlCache<K, V> implements Serializable {

		/** Generated serial UID. */
		private static final long serialVersionUID = 60106L;

		/**
		 * Duration in milliseconds during which an object is considered valid. There is no TTL when it equals
		 * {@link TtlCache#NO_EXPIRATION}.
		 */
		private long timeToLiveMs;

		/** Supplier to generate the "default" value. Must not return null. */
		private SerializableFunction<K, V> cacheMissValueSupplier;

		private SerializableBiConsumer<K, V> onExpired;

		/** Method replacing a {@link SerializedTtlCache} proxy by its {@link TtlCache} upon reading. */
		private Object readResolve() throws ObjectStreamException {
			// The restored cache starts empty and always uses the system clock.
			return new TtlCache<K, V>(this.cacheMissValueSupplier, this.timeToLiveMs, this.onExpired, SystemTimeSupplier.INSTANCE);
		}
	}

	/** Method replacing a {@link TtlCache} by its {@link SerializedTtlCache} proxy upon writing. */
	private Object writeReplace() throws ObjectStreamException {
		final SerializedTtlCache<K, V> serialized = new SerializedTtlCache<>();

		serialized.timeToLiveMs = getTimeToLive();
		serialized.cacheMissValueSupplier = this.cacheMissValueSupplier;
		serialized.onExpired = this.onExpired;
		// Refused because readResolve can only restore SystemTimeSupplier.INSTANCE; any other
		// clock would be silently swapped.
		if (this.clock != SystemTimeSupplier.INSTANCE) {

			throw new IllegalStateException("Only SystemTimeSupplier can be serialized: got " + this.clock);
		}
		return serialized;
	}
}
