/*
 * Stores fixed-length int keys in int chunks ("buckets") of 2^packingOrder records, each allocated
 * on first use. Each record is laid out as the key's hash followed by its pointLength coordinates.
 * A position selects its bucket with position >>> packingOrder and its record with position &
 * packingMask, and every read, compare and store method computes the same start offset from these.
 * The mapping-aware storeKey, equals and readKey write and compare coordinates in the order given
 * by a mapping array, and readKey puts them back in the caller's order. Key capacity grows by
 * copying the bucket array into a larger one while the existing buckets stay in place.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Arrays;

/**
 * A dictionary for fixed length int arrays, storing the keys in buckets of
 * int chunks.
 */
public class BucketedIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary
		implements IFixedLengthIntegerArrayDictionary {
	private static final long serialVersionUID = -1236277509L;
	/**
	 * The floor for packingOrder, so each bucket holds at least 256 records whatever bucketSize is
	 * passed.
	 */
	protected static final int MIN_PACKING_ORDER = 8;
	/**
	 * An offset for the "keys" field. Used to publish a new array of keys with an
	 * ordered write.
	 */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(BucketedIntegerArrayDictionary.class, "keys");
	/** The order for the packing of the keys. */
	protected final int packingOrder;
	/** The mask to select the records stored in the same bucket. */
	protected final int packingMask;
	/** The record index. */
	protected IChunkInteger[] keys;

	public BucketedIntegerArrayDictionary() {
		this(0);
	}

	public BucketedIntegerArrayDictionary(final int pointLength) {
		this(pointLength, 16);
	}

	public BucketedIntegerArrayDictionary(final int pointLength, final int initialCapacity) {
		this(pointLength, 256, initialCapacity);
	}

	public BucketedIntegerArrayDictionary(final int pointLength, final int bucketSize, final int initialCapacity) {
		super(pointLength, initialCapacity, false);

		int order = computeOrder(bucketSize);
		this.packingOrder = Math.max(order, MIN_PACKING_ORDER);
		this.packingMask = (1 << this.packingOrder) - 1;
		int n = -1;
		// we create an index for the keys at least as large as the initial capacity
		int actualBucketSize = 1 << this.packingOrder; // bucket size after applying the minimum packing order
		// Finds the smallest n >= 0 with bucketSize << n >= initialCapacity. With 256-record
		// buckets, initialCapacity 1000 steps through 256, 512 and 1024, giving n = 2 and a
		// four-slot array. Initial capacity 16 gives n = 0 and a single slot. All slots start
		// null.
		do {
			n++;
		} while (actualBucketSize << n < initialCapacity);
		this.keys = new IChunkInteger[1 << n];
	}

	@Override
	public boolean supportConcurrentReads() {
		return false;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	@Override
	protected boolean equals(final int[] key, final int position) {
		final IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		// The record stride is pointLength + 1 ints, and the + 1 skips the stored hash. With
		// pointLength 3 and packingOrder 8, position 300 lands in bucket 1, record 44. The hash
		// sits at int 176 and the coordinates at ints 177 to 179.
		final int start = (position & this.packingMask) * (this.pointLength + 1) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			if (key[i] != bucket.readInt(i + start))
				return false;
		}
		return true;
	}
	
	@Override
	protected boolean equals(int[] key, int position, int[] mapping) {
		final IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		final int start = (position & this.packingMask) * (this.pointLength + 1) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			// Compares key[mapping[i]] with stored coordinate i, matching the layout written by
			// the mapping variant of storeKey.
			if (key[mapping[i]] != bucket.readInt(i + start))
				return false;
		}
		return true;
	}

	@Override
	public int readHashCode(int position) {
		final IChunkInteger bucket = keys[position >>> this.packingOrder];
		// There is no + 1 here because the hash is the first int of each record.
		final int start = (position & this.packingMask) * (this.pointLength + 1);
		return bucket.readInt(start);
	}

	@Override
	protected int[] readKey(int position, int[] mapping) {
		final int[] coordinates = new int[this.pointLength];
		
		final IChunkInteger bucket = keys[position >>> this.packingOrder];
		final int start = (position & this.packingMask) * (this.pointLength + 1) + 1;
		for (int i = 0; i < this.pointLength; i++) {
			// Writes stored coordinate i into slot mapping[i], which reverses the reordering done
			// by storeKey, so a key stored with the same mapping comes back in its original order.
			coordinates[mapping[i]] = bucket.readInt(start + i);
		}
		return coordinates;
	}

	@Override
	protected void storeKey(int position, int[] key, int hash) {
		IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		// A bucket is created on the first store into it, sized for 2^packingOrder records of
		// pointLength + 1 ints each.
		if (bucket == null) {
			bucket = Chunks.allocator().allocateChunkInteger(((this.pointLength + 1) << this.packingOrder), 0);
			this.keys[position >>> this.packingOrder] = bucket;
		}
		int idx = (position & this.packingMask) * (this.pointLength + 1);
		// The hash goes first, then the coordinates; every reader relies on this layout.
		bucket.writeInt(idx++, hash);
		for (int i = 0; i < this.pointLength; i++) {
			bucket.writeInt(idx++, key[i]);
		}
	}

	@Override
	protected void storeKey(int position, int[] key, int hash, int[] mapping) {
		IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		if (bucket == null) {
			bucket = Chunks.allocator().allocateChunkInteger(((this.pointLength + 1) << this.packingOrder), 0);
			this.keys[position >>> this.packingOrder] = bucket;
		}
		int idx = (position & this.packingMask) * (this.pointLength + 1);
		bucket.writeInt(idx++, hash);
		for (int i = 0; i < this.pointLength; i++) {
			bucket.writeInt(idx++, key[mapping[i]]);
		}
	}

	@Override
	public int keyCapacity() {
		// Reads the inherited order field rather than the length of the bucket array.
		return 1 << this.order;
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		int currentOrder = this.order;
		int capacity = this.keys.length << this.packingOrder;
		// order rises by at most one per call. That reaches the target when the call passes one
		// more than a full keyCapacity, as the parent's expandKeysIfNeeded does: order 8 with
		// target 257 gives order 9, a capacity of 512.
		if (1 << currentOrder < targetCapacity) {
			currentOrder++;
		}
		if (capacity < targetCapacity) {
			// Doubles the record capacity, capped at Integer.MAX_VALUE, until it covers the
			// target. One 256-record slot with target 257 becomes 512, so the array grows to two
			// slots. Arrays.copyOf keeps the existing bucket references and leaves the new slots
			// null.
			while (capacity < targetCapacity) {
				capacity = (int) Math.min((long) capacity << 1, (long) Integer.MAX_VALUE);
			}
			IChunkInteger[] newKeys = Arrays.copyOf(this.keys, capacity >>> this.packingOrder);
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
		this.order = currentOrder;
	}

	@Override
	public int readCoordinate(final int position, final int coordinateIndex) {
		IChunkInteger bucket = keys[position >>> this.packingOrder];
		int start = (position & this.packingMask) * (this.pointLength + 1);
		return bucket.readInt(start + 1 + coordinateIndex);
	}

	@Override
	public void transferCoordinates(final int position, final int[] coordinates) {
		// Copies only the first coordinates.length coordinates, so a shorter array receives a
		// prefix of the key.
		assert coordinates.length <= this.pointLength : "coordinateLength=" + coordinates.length + ", pointLength=" //$NON-NLS-1$//$NON-NLS-2$
				+ this.pointLength + " for " + this; //$NON-NLS-1$
		IChunkInteger bucket = keys[position >>> this.packingOrder];
		int start = (position & this.packingMask) * (this.pointLength + 1) + 1;
		int j = 0;
		for (int i = start; i < start + coordinates.length; i++) {
			coordinates[j++] = bucket.readInt(i);
		}
	}

	@Override
	public void transferCoordinates(final int position, final int[] filter, final int[] coordinates) {
		assert filter.length <= this.pointLength : "filterLength= " + filter.length + ", pointLength=" + this.pointLength //$NON-NLS-1$//$NON-NLS-2$
				+ " for " + this; //$NON-NLS-1$
		IChunkInteger bucket = keys[position >>> this.packingOrder];
		int start = (position & this.packingMask) * (this.pointLength + 1) + 1;
		for (int i = 0; i < filter.length; i++) {
			// coordinates[i] receives the stored coordinate named by filter[i], so the output
			// follows the order of the filter.
			coordinates[i] = bucket.readInt(start + filter[i]);
		}
	}

	@Override
	public AbstractHash.HashTable createHashTable(final long capacity) {
		return createBufferHashTable(capacity);
	}

	@Override
	public BucketedIntegerArrayDictionary deepCopy() {
		throw new UnsupportedOperationException();
	}

	public long getMemoryFootprint() {
		/*
		 * object header + fields + array of key buckets + allocated buckets + hash
		 * table
		 */
		long size = 16 + 32 + this.keys.length * 8;
		// The estimate in bytes counts 8 per bucket slot, plus 20 and 4 per int of capacity for
		// each allocated bucket. Null slots count only their reference, and the hash table adds 4
		// per entry.
		for (int b = 0; b < this.keys.length; b++) {
			if (this.keys[b] != null)
				size += 20 + 4 * this.keys[b].capacity();
		}
		size += 4L * hashTable.length();
		return size;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		AMemoryStatistic stat = super.getMemoryStatistic(blockIdsCollector);
		// Null slots are skipped, since only storeKey fills a slot.
		for (IChunkInteger key : this.keys) {
			if (key != null) {
				stat.append(key.getMemoryStatistic(blockIdsCollector));
			}
		}
		return stat;
	}

	@Override
	public void destroy() {
		// Runs each allocated bucket's destroy task at once; the bucket array itself is left as it
		// is.
		for (IChunkInteger buffer : this.keys) {
			if (buffer != null)
				buffer.destroy().run();
		}
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// Nothing to compress
		return TasksPerNumaNode.empty();
	}

}
