package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the dictionaries storing their keys in arrays and finding them through the open
 * addressing hash table of {@link AbstractHash}.
 *
 * <p>A key is mapped to the next free position, {@link #size()}; the hash table holds, at the slot
 * its hash leads to (probing linearly), the position of each key. The subclass stores the keys:
 * {@link #storeKey}, {@link #equals(Object, int)}, {@link #expandKeys}. The key capacity is
 * {@code 2^order}.
 *
 * @param <K> the type of the keys
 */
public abstract class AbstractDictionary<K> extends AbstractHash implements IWritableDictionary<K> {

	private static final long serialVersionUID = 60100L;

	/** The base-2 logarithm of the key capacity. */
	protected volatile int order;

	/** The id of this dictionary. */
	protected final long dictionaryId = ID_GENERATOR.getAsLong();

	/**
	 * @param initialCapacity the number of keys the dictionary holds before growing
	 * @param isTransient whether the dictionary is transient
	 */
	protected AbstractDictionary(final long initialCapacity, final boolean isTransient) {
		super(initialCapacity, isTransient);
		this.order = computeOrder(initialCapacity);
	}

	/**
	 * @param key a key
	 * @param address a position
	 * @return whether the key at that position is the given key
	 */
	protected abstract boolean equals(K key, int address);

	/**
	 * Stores a key at a position.
	 *
	 * @param address the position
	 * @param key the key
	 * @param hash the hash code of the key
	 */
	protected abstract void storeKey(int address, K key, int hash);

	/**
	 * @param key a key
	 * @return the hash code of the key in this dictionary
	 */
	protected int hashCode(final K key) {
		// A null key hashes to 0, so it probes from slot 0 like any key whose hash is 0;
		// equals(key, address) still decides whether it matches.
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean supportConcurrentReads() {
		return true;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public int getPosition(final K key) {
		final int hash = hashCode(key);
		final int size = size();
		final HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		// The slot is masked at the top of each turn, so the probe wraps from the last slot back
		// to slot 0; e.g. with a mask of 15, slot 16 becomes 0.
		for (int slot = hash;; slot++) {
			slot = slot & mask;
			final int address = hashTable.read(slot);
			// map writes the slot before setSize, so a slot can already hold a position the size
			// does not count yet. Such a position is treated as absent, so a concurrent reader
			// never returns a key that is not yet counted.
			if (address == FREE_ADDRESS || address >= size) {
				return -1;
			}
			// The stored hash is compared first, so equals, which reads the key storage, only runs
			// on hash matches.
			if (readHashCode(address) == hash && equals(key, address)) {
				return address;
			}
		}
	}

	@Override
	public int map(final K key) {
		final int currentSize = size();
		// Positions are ints, so currentSize must stay below Integer.MAX_VALUE for currentSize + 1
		// not to overflow.
		if (currentSize == Integer.MAX_VALUE) {
			throw new IxdaRoRuntimeException(
					"Cannot map the key, the maximum key capacity (2147483647) has already been reached.");
		}
		HashTable hashTable = this.hashTable;
		// The table grows once the keys fill half of it, so at least half the slots stay free and
		// the probe loop below always reaches FREE_ADDRESS. E.g. a 16-slot table is expanded when
		// 8 keys are already present.
		if (currentSize >= hashTable.length() >> 1) {
			// Both the local and the field switch to the returned table, so the probe and the
			// write below use it.
			hashTable = expandHashTable(hashTable);
			this.hashTable = hashTable;
		}
		final int hash = hashCode(key);
		final int mask = hashTable.mask();
		int slot = hash;
		while (true) {
			slot = slot & mask;
			final int address = hashTable.read(slot);
			if (address == FREE_ADDRESS) {
				break;
			} else if (readHashCode(address) == hash && equals(key, address)) {
				return address;
			}
			slot++;
		}
		// The key storage grows before storeKey because the new key goes at position currentSize,
		// one past the last stored key.
		if (currentSize >= keyCapacity()) {
			expandKeys(currentSize + 1);
		}
		storeKey(currentSize, key, hash);
		// The order serves concurrent readers: the key is stored, then its slot is written, and
		// only then does setSize count the position. getPosition therefore never returns a
		// position whose key is not stored.
		hashTable.write(slot, currentSize);
		setSize(currentSize + 1);
		return currentSize;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int mapInt(final int value) {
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
	public int mapFromCell(final IReadableCell cellReader) {
		return map((K) cellReader.read());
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
	public void copyInto(final int position, final ICellWriter cell) {
		cell.write(read(position));
	}

	@Override
	public int readInt(final int position) {
		// The key must be a Number; any other key type makes this cast throw ClassCastException.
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

	/** The keys are written by the subclass. */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Nothing to write here.
	}

	/** Empties the dictionary before the subclass maps the keys read. */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		clear();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		return new DictionaryStatistic.Builder()
				.withName("Dictionary")
				.withCreatorClasses(getClass())
				.withAttribute("dictionaryId", getDictionaryId())
				.withAttribute("length", size())
				.withAttribute("order", getOrder())
				.withChild(this.hashTable.getMemoryStatistic(collector))
				.build();
	}

}
