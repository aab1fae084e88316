package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Base of the concurrent dictionaries whose keys and hash table are stored in chunks, in an
 * {@link InnerChristmasDictionary}.
 *
 * <p>The size of the dictionary is shared by the successive inner dictionaries: a key is added by
 * incrementing it with {@link #tryIncrementSize}, and the inner dictionary that is full is replaced
 * by one of twice its capacity through {@link #resize}. The hash of a key is spread by
 * {@link #regularizeHash} before being used in the hash table.
 *
 * @param <K> the type of the keys
 */
public abstract class AChristmasDictionary<K> implements IConcurrentDictionary<K>, Externalizable {

	private static final long serialVersionUID = 60100L;

	/**
	 * The field name "size" must match a volatile int field of this class, or class initialization
	 * fails.
	 */
	private static final AtomicIntegerFieldUpdater<AChristmasDictionary> SIZE_UPDATER =
			AtomicIntegerFieldUpdater.newUpdater(AChristmasDictionary.class, "size");

	/** The allocator of the chunks of the dictionary. */
	protected final transient IChunkAllocator allocator;

	/** The number of keys of the dictionary. */
	protected volatile int size;

	/** The inner dictionary holding the keys. */
	protected volatile InnerChristmasDictionary<K> dictionary;

	/** The id of this dictionary. */
	protected final long dictionaryId = ID_GENERATOR.getAsLong();

	/**
	 * @param initialCapacity the number of keys the dictionary holds before growing
	 * @param nullValue the value of the empty key slots
	 */
	protected AChristmasDictionary(final int initialCapacity, final K nullValue) {
		this(initialCapacity, nullValue, Chunks.allocator());
	}

	/**
	 * @param initialCapacity the number of keys the dictionary holds before growing
	 * @param nullValue the value of the empty key slots
	 * @param allocator the allocator of the chunks of the dictionary
	 */
	protected AChristmasDictionary(final int initialCapacity, final K nullValue, final IChunkAllocator allocator) {
		// Zero or negative capacities are rejected before any chunk is allocated.
		if (initialCapacity <= 0) {
			throw new IllegalArgumentException(
					"Illegal initial capacity (must be strictly positive): " + initialCapacity);
		}
		this.allocator = allocator;
		this.dictionary = createInnerDictionary(orderOf(initialCapacity), nullValue);
	}

	/** @return the smallest order whose capacity holds the given number of keys */
	private static int orderOf(final long capacity) {
		int order = 0;
		// For example, 1 gives order 0, 5 gives 3 (capacity 8), and 8 gives 3. The long shift
		// keeps 1 << 31 positive for capacities up to Integer.MAX_VALUE.
		while ((1L << order) < capacity) {
			order++;
		}
		return order;
	}

	/**
	 * Fills a new chunk of keys with the value of the empty slots.
	 *
	 * @param keyChunk the chunk
	 * @param nullValue the value of the empty slots
	 */
	protected abstract void initializeKeyChunk(IChunk<K> keyChunk, K nullValue);

	/**
	 * @param order the base-2 logarithm of the key capacity
	 * @param nullValue the value of the empty key slots
	 * @return a new empty inner dictionary
	 */
	protected abstract InnerChristmasDictionary<K> createInnerDictionary(int order, K nullValue);

	/**
	 * Maps the keys written by {@link #writeExternal} in an inner dictionary.
	 *
	 * @param in the input
	 * @param innerDic the inner dictionary
	 * @param numKeys the number of keys
	 * @throws IOException when the input fails
	 * @throws ClassNotFoundException when a class of the input is unknown
	 */
	protected abstract void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<K> innerDic, int numKeys)
			throws IOException, ClassNotFoundException;

	/** @return the value of the empty key slots */
	public K getNullValue() {
		return null;
	}

	/**
	 * Spreads the bits of a hash code, so that its low bits, which choose the slot, depend on all its
	 * bits.
	 *
	 * @param h a hash code
	 * @return the regularized hash
	 */
	public static int regularizeHash(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	/**
	 * Adds one to the size of a dictionary, unless it changed.
	 *
	 * @param dictionary the dictionary
	 * @param expectedSize its size as read
	 * @return whether the size was incremented
	 */
	public static boolean tryIncrementSize(final AChristmasDictionary<?> dictionary, final int expectedSize) {
		// Without this check, expectedSize + 1 would wrap to a negative size.
		if (expectedSize == Integer.MAX_VALUE) {
			throw new IxdaRoRuntimeException(
					"Cannot map the key, the maximum key capacity (2147483647) has already been reached.");
		}
		// This returns false when another thread changed the size after it was read. The caller
		// has to read it again.
		return SIZE_UPDATER.compareAndSet(dictionary, expectedSize, expectedSize + 1);
	}

	/**
	 * Replaces a full inner dictionary by one of twice its capacity holding the same keys.
	 *
	 * @param full the inner dictionary that is full
	 * @return the inner dictionary to map the keys in
	 */
	protected synchronized InnerChristmasDictionary<K> resize(final InnerChristmasDictionary<K> full) {
		final InnerChristmasDictionary<K> current = this.dictionary;
		// Because the method is synchronized and compares identity, only the first of several
		// threads racing on the same full dictionary builds the larger one.
		if (current != full) {
			// Another thread already resized it.
			return current;
		}
		final InnerChristmasDictionary<K> resized = createInnerDictionary(full.order + 1, getNullValue());
		// The keys are copied and rehashed before the volatile write below, so readers never see a
		// partly filled inner dictionary. The size is left unchanged.
		resized.expandKeys(full);
		resized.rehash(full);
		this.dictionary = resized;
		// The old hash table is freed once no reader can hold it any more.
		ActiveCollector.INSTANCE.register(full::destroy);
		return resized;
	}

	/**
	 * @param slotVal the value of a slot of the hash table
	 * @return the hash of the key of the slot
	 */
	protected int getHash(final long slotVal) {
		return InnerChristmasDictionary.getHash(slotVal);
	}

	/**
	 * @param storedKey a key of the dictionary
	 * @param key a key
	 * @return whether they are equal
	 */
	protected boolean equalsKeys(final K storedKey, final K key) {
		return Objects.equals(storedKey, key);
	}

	/** @return the hash code of a key */
	public int hash(final Object key) {
		return Objects.hashCode(key);
	}

	/** @return the hash code of a key, as the one of its boxed form */
	public int hash(final double key) {
		return Double.hashCode(key);
	}

	/** @return the hash code of a key, as the one of its boxed form */
	public int hash(final float key) {
		return Float.hashCode(key);
	}

	/** @return the hash code of a key, as the one of its boxed form */
	public int hashDouble(final double key) {
		return hash(key);
	}

	/** @return the hash code of a key, as the one of its boxed form */
	public int hashFloat(final float key) {
		return hash(key);
	}

	/** @return the hash code of a key, as the one of its boxed form */
	public int hashLong(final long key) {
		return Long.hashCode(key);
	}

	@Override
	public long map(
			final K key,
			final IDictionaryAction<K> actionForNewKey,
			final IDictionaryAction<K> actionForExistingKey) {
		return this.dictionary.mapObject(key, regularizeHash(hash(key)), actionForNewKey, actionForExistingKey);
	}

	@Override
	public int map(final K key) {
		// Only the low 32 bits of the long result are kept.
		return (int) map(key, null, null);
	}

	@Override
	public K read(final int position) {
		return this.dictionary.readObject(position);
	}

	@Override
	public int getPosition(final K key) {
		// A null key returns -1 without hashing or reaching the inner dictionary.
		if (key == null) {
			return -1;
		}
		return this.dictionary.getObjectPosition(key, regularizeHash(hash(key)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapInt(final int value) {
		// Keys given as primitives are boxed, so they hash and compare as the boxed form.
		return map((K) Integer.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapLong(final long value) {
		return map((K) Long.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapFloat(final float value) {
		return map((K) Float.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapDouble(final double value) {
		return map((K) Double.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getIntPosition(final int value) {
		return getPosition((K) Integer.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getLongPosition(final long value) {
		return getPosition((K) Long.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getFloatPosition(final float value) {
		return getPosition((K) Float.valueOf(value));
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getDoublePosition(final double value) {
		return getPosition((K) Double.valueOf(value));
	}

	@Override
	public int readInt(final int position) {
		// This throws ClassCastException when the stored key is not a Number.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getOrder() {
		return this.dictionary.order;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public synchronized void clear() {
		final InnerChristmasDictionary<K> old = this.dictionary;
		// The new inner dictionary keeps the old order, so clearing does not shrink the capacity.
		this.dictionary = createInnerDictionary(old.order, getNullValue());
		this.size = 0;
		ActiveCollector.INSTANCE.register(old::destroy);
	}

	@Override
	public void destroy() {
		this.dictionary.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.dictionary.compress(destroyOnly);
	}

	/** Writes the number of keys, then the keys. */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The count must be written first, because readExternal reads it first to size the inner
		// dictionary.
		out.writeInt(this.size);
		this.dictionary.writeSerializedKeys(out);
	}

	/**
	 * Reads the keys written by {@link #writeExternal} into a new inner dictionary.
	 *
	 * @param in the input
	 * @param nullValue the value of the empty key slots
	 * @throws IOException when the input fails
	 * @throws ClassNotFoundException when a class of the input is unknown
	 */
	protected void readExternal(final ObjectInput in, final K nullValue) throws IOException, ClassNotFoundException {
		final int numKeys = in.readInt();
		// The order is chosen to hold all the keys. For example, 1000 keys give order 10 (capacity
		// 1024).
		final InnerChristmasDictionary<K> innerDic = createInnerDictionary(orderOf(Math.max(numKeys, 1)), nullValue);
		this.size = 0;
		// The size is reset and the new inner dictionary is in place before the keys are mapped
		// again.
		this.dictionary = innerDic;
		readAndMapSerializedKeys(in, innerDic, numKeys);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		return new DictionaryStatistic.Builder()
				.withName("Dictionary")
				.withCreatorClasses(getClass())
				.withAttribute("dictionaryId", getDictionaryId())
				.withAttribute("length", size())
				.withAttribute("order", getOrder())
				.withChild(this.dictionary.getMemoryStatistic(collector))
				.build();
	}

}
