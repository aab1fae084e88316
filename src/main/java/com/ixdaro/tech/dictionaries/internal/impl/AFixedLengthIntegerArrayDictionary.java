package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;

/**
 * A dictionary of fixed length arrays of int coordinates.
 */
public abstract class AFixedLengthIntegerArrayDictionary
		extends AbstractDictionary<int[]>
		implements IFixedLengthIntegerArrayDictionary {

	/** The point length. */
	protected final int pointLength;
	/** The current capacity. */
	protected int capacity;

	/**
	 * The default instance has point length 0, so every key is an empty coordinate array.
	 */
	protected AFixedLengthIntegerArrayDictionary() {
		this(0, 1, true);
	}

	protected AFixedLengthIntegerArrayDictionary(
			final int pointLength,
			final long initialCapacity,
			final boolean isTransient) {
		super(initialCapacity, isTransient);
		this.pointLength = pointLength;
	}

	@Override
	public final int getPointLength() {
		return this.pointLength;
	}

	@Override
	public int getColumnCount() {
		return this.pointLength;
	}

	@Override
	public final int[] read(final int position) {
		return readCoordinates(position);
	}

	@Override
	public final IPoint readPoint(final int position) {
		return new Point(readCoordinates(position));
	}

	@Override
	public final int[] readCoordinates(final int position) {
		final int[] coordinates = new int[this.pointLength];
		transferCoordinates(position, coordinates);
		return coordinates;
	}

	@Override
	public final boolean equals(final int position1, final int position2, final int coordinate) {
		return readCoordinate(position1, coordinate) == readCoordinate(position2, coordinate);
	}

	/**
	 * Only the coordinates listed in filter are compared; an empty filter makes any two positions
	 * equal.
	 */
	@Override
	public final boolean equals(final int position1, final int position2, final int[] filter) {
		for (int c : filter) {
			if (!equals(position1, position2, c))
				return false;
		}
		return true;
	}

	@Override
	public final boolean equals(final int position, final int[] coordinates) {
		for (int i = 0; i < this.pointLength; i++) {
			if (coordinates[i] != readCoordinate(position, i))
				return false;
		}
		return true;
	}

	/**
	 * coordinates is indexed by filter position, not by coordinate index: coordinates[i] is
	 * compared with coordinate filter[i].
	 */
	@Override
	public final boolean equals(final int position, final int[] filter, final int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			if (coordinates[i] != readCoordinate(position, filter[i]))
				return false;
		}
		return true;
	}

	protected final boolean equals(final IPointList source, final int sourcePosition, final int address) {
		for (int c = 0; c < this.pointLength; c++) {
			if (source.readCoordinate(sourcePosition, c) != readCoordinate(address, c)) {
				return false;
			}
		}
		return true;
	}

	protected abstract boolean equals(final int[] key, int position, final int[] mapping);

	@Override
	protected int hashCode(final int[] key) {
		assert key.length == this.pointLength;
		return PointHashing.hashCode(key);
	}

	/**
	 * Returns the hash code of the given key.
	 *
	 * @param key     the key.
	 * @param mapping mapping of the key.
	 *
	 * @return the hash code
	 */
	protected int hashCode(final int[] key, final int[] mapping) {
		assert key.length == this.pointLength;
		return PointHashing.hashCode(key, mapping);
	}

	protected int getPosition(final int[] key, final int[] mapping) {
		if (key == null && !isNullable())
			return -1;

		return getPosition(key, hashCode(key, mapping), mapping);
	}

	protected int getPosition(final int[] key, final int hash, final int[] mapping) {
		assert key.length == this.pointLength;

		final int size = size();
		final AbstractHash.HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		// Linear probing: the slot wraps with the mask, and the loop stops on an empty slot (-1)
		// or a matching entry.
		for (int slot = hash;; slot++) {
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}

			// An address at or past the size read at entry belongs to an insertion that is not yet
			// complete, so it counts as absent.
			if (recordedAddress >= size) {
				// the position must be lower than the local stabilized size
				return -1;
			}
			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hash && equals(key, recordedAddress, mapping)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * Looks up a point held in another point list by reusing its stored hash, so both sides must
	 * hash points the same way.
	 */
	public int getPosition(final IPointList source, final int sourcePosition) {
		final int hash = source.readHashCode(sourcePosition);

		final int size = size();
		final AbstractHash.HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		for (int slot = hash;; slot++) {
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				return -1;
			}

			if (recordedAddress >= size) {
				// the position must be lower than the local stabilized size
				return -1;
			}
			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hash && equals(source, sourcePosition, recordedAddress)) {
				return recordedAddress;
			}
		}
	}

	/**
	 * The size is read before mapping: if the returned position equals it, the key was just
	 * appended, which marks an insertion.
	 */
	@Override
	public final long mapWithFlags(final int[] key) {
		final int currentSize = size();
		long retVal = map(key);

		// For example, with size 5 a new key gets position 5 and the insert flag, while an
		// existing key at position 2 gets no such flag.
		if (retVal == currentSize) {
			// it means that this key got inserted, so we set the insert
			// flag
			retVal = Bits.setFlags(retVal, 8589934592L);
		}

		// this dictionary does not allow overriding of a point, therefore, every
		// map is a read, we don't need to return the actual address of this
		// point, but we need to notify the caller that this point is a read
		retVal = Bits.setFlags(retVal, 17179869184L);
		return retVal;
	}

	/**
	 * Maps the given key.
	 *
	 * @param key     the key to map.
	 * @param mapping mapping of the key.
	 *
	 * @return the mapped position.
	 */
	protected int map(final int[] key, final int[] mapping) {
		return map(key, hashCode(key, mapping), mapping);
	}

	protected int map(final int[] key, final int hash, final int[] mapping) {
		assert key.length == this.pointLength;

		final int currentSize = size();
		final AbstractHash.HashTable hashTable = this.hashTable;
		final int mask = hashTable.mask();
		for (int slot = hash;; slot++) {
			slot = slot & mask;
			final int recordedAddress = hashTable.read(slot);
			// An empty slot means the key is absent, so it is inserted at the end: position equals
			// the current size.
			if (recordedAddress == -1) {
				// Key storage grows before the load check, so storeKey always has room at
				// currentSize.
				expandKeysIfNeeded(currentSize);
				// checks if the hash table requires a resizing
				// it is resized before we insert the point into
				// the hashmap
				if (currentSize >= (hashTable.length() >> 1)) {
					this.hashTable = expandHashTable(hashTable);
					// The hash table is resized, we restart the get process
					// in order to find the correct position.
					return map(key, mapping);
				}
				// no such point recorded yet: we add it
				storeKey(currentSize, key, hash, mapping);

				// The slot is written only after the key is stored, and the size is raised last;
				// readers that check the size never see a half-written key.
				hashTable.write(slot, currentSize);

				setSize(currentSize + 1);
				return currentSize;
			}
			final int recordedHash = readHashCode(recordedAddress);
			if (recordedHash == hash && equals(key, recordedAddress, mapping)) {
				return recordedAddress;
			}
		}
	}

	private void expandKeysIfNeeded(final int currentSize) {
		if (currentSize >= keyCapacity()) {
			// Positions are ints, so no key can be added once the size has reached
			// Integer.MAX_VALUE.
			if (currentSize == Integer.MAX_VALUE) {
				throw new IxdaRoRuntimeException("Cannot map the key, the maximum key capacity (" + Integer.MAX_VALUE + ") has already been reached.");
			} else {
				expandKeys(currentSize + 1);
			}
		}
	}

	@Override
	public boolean canReuseInput() {
		return true;
	}

	@Override
	public abstract AFixedLengthIntegerArrayDictionary deepCopy();

	/**
	 * Reads the coordinates for the provided position, using the provided
	 * mapping.
	 * 
	 * @param position the position to read the key from.
	 * @param mapping  the mapping.
	 * 
	 * @return the coordinates of the requested position, in the order
	 *         provided by the mapping.
	 */
	protected abstract int[] readKey(final int position, final int[] mapping);

	/**
	 * Stores the provided key, in the order defined by the provided mapping.
	 * 
	 * @param position the position to store the key to.
	 * @param key      the key to store.
	 * @param hash     the hash of the key.
	 * @param mapping  the mapping.
	 */
	protected abstract void storeKey(final int position, final int[] key, final int hash, final int[] mapping);

}
