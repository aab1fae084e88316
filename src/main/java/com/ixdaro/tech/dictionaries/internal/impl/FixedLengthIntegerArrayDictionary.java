package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.util.Arrays;

/**
 * Dictionary for fixed length {@code int[]} points. Points are stored in
 * buckets of {@code 16} values, that are themselves lazily instantiated.
 */
public class FixedLengthIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 56L;

	/**
	 * Bit shift for mapping the data of each key. Each bucket of {@code keys}
	 * packs {@code 2^PACKING_ORDER} keys.
	 */
	private static final int PACKING_ORDER = 4;
	/**
	 * Bitmask for mapping to the starting index of the key in the bucket.
	 */
	private static final int PACKING_MASK = (1 << PACKING_ORDER) - 1;

	/**
	 * Data to map series of point values to positions. Points are regrouped in
	 * packs of 16 and stored at a position that can be computed as a function of
	 * their position in the dictionary.
	 * Layout of a bucket of {@code keys} is :
	 * <pre>
	 * keys[hashCode,b1,b2,b3,b4,hashCode,b1,b2,b3,b4,hashCode,b1,b2,b3,b4]
	 * </pre>
	 * for a point {@code (b1,b2,b3,b4)}. The first value at each group of
	 * {@code (pointLength + 1)} indices is reserved for the hashCode. Each bucket
	 * contains 16 keys and has a length of {@code (pointLength + 1) << 4}, i.e.
	 * {@code 16 * (pointLength + 1)}.
	 */
	protected int[][] keys;

	/** Offset of the {@link #keys} field in this class (used for the ordered write of a new keys array). */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(FixedLengthIntegerArrayDictionary.class, "keys");

	/**
	 * Instantiates a {@code FixedLengthIntegerArrayDictionary} for empty points.
	 */
	public FixedLengthIntegerArrayDictionary() {
		this(0);
	}

	/**
	 * Instantiates a {@code FixedLengthIntegerArrayDictionary} whose {@link #pointLength} is the provided value.
	 */
	public FixedLengthIntegerArrayDictionary(int pointLength) {
		this(pointLength, 16);
	}

	/**
	 * Instantiates a {@code FixedLengthIntegerArrayDictionary} whose {@link #pointLength} is
	 * the provided value and whose {@code order} is computed from the provided {@code initialCapacity}.
	 *
	 * @param pointLength The length of integer arrays to store.
	 * @param initialCapacity The initial capacity of the dictionary.
	 */
	public FixedLengthIntegerArrayDictionary(int pointLength, int initialCapacity) {
		super(pointLength, initialCapacity, false);
		// The order is set by the superclass from initialCapacity. The long shift is capped at
		// Integer.MAX_VALUE so that an order of 31 or more still yields a valid int capacity.
		int capacity = (int) Math.min(1L << order, Integer.MAX_VALUE);
		// since the capacity is a power of 2, the lowest 4 bits are cleared when it is >= 16
		// if these bits are not cleared, very small dictionaries are created
		if ((capacity & PACKING_MASK) == 0) {
			keys = new int[capacity >>> PACKING_ORDER][];
		} else {
			// A capacity below 16 (for example 1 << 2 = 4) still gets one whole bucket, because 4
			// >>> 4 would give zero buckets.
			keys = new int[1 + (capacity >>> PACKING_ORDER)][];
		}
	}

	@Override
	protected boolean equals(int[] key, int address) {
		assert key.length == pointLength;
		final int[] bucket = keys[getBucketIndex(address)];
		final int start = getStartIndex(address);
		for (int i = 0; i < pointLength; i++) {
			if (key[i] != bucket[i + start]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(int[] key, int address, int[] mapping) {
		assert key.length == pointLength;
		final int[] bucket = keys[getBucketIndex(address)];
		final int start = getStartIndex(address);
		for (int i = 0; i < pointLength; i++) {
			if (key[mapping[i]] != bucket[i + start]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int readHashCode(int position) {
		final int[] bucket = keys[getBucketIndex(position)];
		// This is the slot of the hash code. It is the start of the key's group, one index before
		// getStartIndex. For position 18 with pointLength 4 it is (18 & 15) * 5 = 10 in bucket 1.
		final int start = (position & PACKING_MASK) * (pointLength + 1);
		return bucket[start];
	}

	@Override
	protected int[] readKey(int position, int[] mapping) {
		final int[] coordinates = new int[pointLength];
		final int[] bucket = keys[getBucketIndex(position)];
		final int start = getStartIndex(position);
		// The mapping gives each stored column its place in the returned key, so stored column j
		// is written to coordinates[mapping[j]]. This is the inverse of the key[mapping[i]] read
		// done in storeKey and equals.
		for (int i = start, j = 0; i < start + pointLength; i++, j++) {
			coordinates[mapping[j]] = bucket[i];
		}
		return coordinates;
	}

	@Override
	protected void storeKey(int position, int[] key, int hash) {
		assert key.length == pointLength;
		final int bucketIdx = getBucketIndex(position);
		int[] bucket = keys[bucketIdx];
		// Buckets are created on the first store into them. Readers must only touch positions that
		// have already been stored, or the bucket may still be null.
		if (bucket == null) {
			// allocate a bucket for 16 keys
			bucket = new int[(pointLength + 1) << PACKING_ORDER];
			keys[bucketIdx] = bucket;
		}
		// The hash goes into the first slot of the group and the pointLength values follow it.
		// This matches the layout read by readHashCode and getStartIndex.
		int idx = (position & PACKING_MASK) * (pointLength + 1);
		bucket[idx++] = hash;
		for (int i = 0; i < pointLength; i++) {
			bucket[idx++] = key[i];
		}
	}

	@Override
	protected void storeKey(int position, int[] key, int hash, int[] mapping) {
		assert key.length == pointLength;
		final int bucketIdx = getBucketIndex(position);
		int[] bucket = keys[bucketIdx];
		if (bucket == null) {
			// allocate a bucket for 16 keys
			bucket = new int[(pointLength + 1) << PACKING_ORDER];
			keys[bucketIdx] = bucket;
		}
		int idx = (position & PACKING_MASK) * (pointLength + 1);
		bucket[idx++] = hash;
		for (int i = 0; i < pointLength; i++) {
			bucket[idx++] = key[mapping[i]];
		}
	}

	@Override
	public int keyCapacity() {
		return keys.length << PACKING_ORDER;
	}

	@Override
	protected void expandKeys(int targetCapacity) {
		int order = this.order;
		int capacity = keys.length << PACKING_ORDER;
		// The key array only grows. A target at or below the current capacity leaves both keys and
		// order unchanged.
		if (capacity < targetCapacity) {
			while (capacity < targetCapacity) {
				// get the next power of 2
				capacity = (int) Math.min(((long) capacity) << 1, Integer.MAX_VALUE);
				order++;
			}
			// copy existing arrays
			final int[][] newKeys = Arrays.copyOf(keys, capacity >>> PACKING_ORDER);
			// force the reference copy in keys
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
			// The new keys array is published with an ordered write before order is updated. It
			// holds the same bucket references as the old one, so readers of either array see the
			// same stored keys.
			this.order = order;
		}

	}

	/**
	 * Transforms a dictionary position into a bucket index.
	 *
	 * @param position A position in this dictionary.
	 * @return The index of the bucket containing the position.
	 */
	protected int getBucketIndex(int position) {
		// For example, position 37 falls in bucket 37 >>> 4 = 2, at slot 37 & 15 = 5 of that
		// bucket.
		return position >>> PACKING_ORDER;
	}

	/**
	 * Transforms a dictionary position into an index in bucket.
	 *
	 * @param position A position in this dictionary.
	 * @return The index in the {@link #keys} bucket.
	 */
	protected int getStartIndex(int position) {
		// index of the key, starting where the hash code is stored
		int start = (position & PACKING_MASK) * (pointLength + 1);
		// start after the hashcode
		start += 1;
		return start;
	}

	@Override
	public int readCoordinate(int position, int coordinateIndex) {
		final int[] bucket = keys[getBucketIndex(position)];
		final int start = getStartIndex(position);
		// coordinateIndex is not checked against pointLength. An index past the point would read
		// the next key's hash code or values.
		return bucket[start + coordinateIndex];
	}

	@Override
	public void transferCoordinates(int position, int[] coordinates) {
		final int[] bucket = keys[getBucketIndex(position)];
		final int start = getStartIndex(position);
		for (int i = start, j = 0; i < start + pointLength; i++) {
			coordinates[j++] = bucket[i];
		}
	}

	@Override
	public void transferCoordinates(int position, int[] filter, int[] coordinates) {
		final int[] bucket = keys[getBucketIndex(position)];
		final int start = getStartIndex(position);
		for (int i = 0; i < filter.length; i++) {
			// The filter holds column indices into the stored point and may repeat or reorder
			// them. The output has one value for each filter entry.
			coordinates[i] = bucket[start + filter[i]];
		}
	}

	public long getMemoryFootprint() {
		long result = 16L;
		result += 32L;

		// keys -- references to its elements
		result += (long) (keys.length * 8);
		// each of the allocated buckets of keys -- header + its values
		for (int b = 0; b < keys.length; b++) {
			if (keys[b] != null)
			{
				// Each allocated bucket is counted as a 20-byte array header plus 4 bytes per int.
				// Buckets that were never allocated add nothing.
				result += (long) (20 + 4 * keys[b].length);
			}
		}

		result += 4L * hashTable.length();

		return result;
	}

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// There is nothing to compress, so no tasks are returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public FixedLengthIntegerArrayDictionary deepCopy() {
		throw new UnsupportedOperationException();
	}

}
