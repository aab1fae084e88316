/*
 * Stores the integer keys of a hash dictionary in integer chunks, with each chunk holding
 * 2^packingOrder slots. A position's high bits (position >>> packingOrder) pick the chunk, and its
 * low bits (position & packingMask) pick the slot. Each slot is two ints: the hash, then the key.
 * Chunks are allocated lazily by storeKey, so read, equals and readHashCode expect the position to
 * have been stored first. The chunk array grows by doubling in expandKeys, and the parent builds
 * the hash table through createBufferHashTable.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Implementation of an {@link IWritableDictionary.IIntegerDictionary} storing its keys in
 * integer chunks.
 *
 */
public class BufferIntegerDictionary extends AbstractDictionary<Integer> implements
		IWritableDictionary.IIntegerDictionary, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = -5158945631516791123L;

	protected static final int MIN_PACKING_ORDER = 10;

	// Attributes
	protected final int packingOrder;

	protected final int packingMask;

	protected IChunkInteger[] keys;

	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(
			BufferIntegerDictionary.class,
			"keys");

	public BufferIntegerDictionary() {
		this(16);
	}

	public BufferIntegerDictionary(final int capacity) {
		super(capacity, false);
		// Smallest packing order, at least MIN_PACKING_ORDER, whose bucket covers the capacity
		int tempPackingOrder = MIN_PACKING_ORDER;
		// With capacity 16 the order stays at 10, because 1024 already covers it. With capacity
		// 5000 the loop stops at 13, because 8192 is the first power that covers it.
		while (1 << tempPackingOrder < capacity) {
			tempPackingOrder++;
		}
		this.packingOrder = tempPackingOrder;
		this.packingMask = (1 << tempPackingOrder) - 1;
		initBuffers(keyCapacity());
	}

	protected void initBuffers(final int capacity) {
		// This is a ceiling division. With order 10, a capacity of 1024 gives exactly 1 chunk,
		// while 1500 gives 1 + 1 = 2 chunks.
		if ((capacity & this.packingMask) == 0) {
			this.keys =
					new IChunkInteger[capacity >>> this.packingOrder];
		} else {
			this.keys =
					new IChunkInteger[1 + (capacity >>> this.packingOrder)];
		}
	}

	@Override
	public Integer read(final int position) {
		final IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		// The key sits at the odd index after its hash. For example, with order 10, position 1030
		// maps to chunk 1, slot offset 6, and key index 13.
		final int idx = (position & this.packingMask) * 2 + 1;
		return bucket.readInt(idx);
	}

	@Override
	protected boolean equals(final Integer key, final int position) {
		final IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		final int idx = (position & this.packingMask) * 2 + 1;
		return key.intValue() == bucket.readInt(idx);
	}

	@Override
	protected void storeKey(final int position, final Integer key, final int hash) {
		IChunkInteger bucket =
				this.keys[position >>> this.packingOrder];
		if (bucket == null) {
			// The new chunk has 2 << packingOrder ints, which is room for a hash and a key in each
			// of the 2^packingOrder slots.
			bucket =
					Chunks.allocator().allocateChunkInteger(
							2 << this.packingOrder,
							0);
			this.keys[position >>> this.packingOrder] =
					bucket;
		}
		// Each slot holds the hash followed by the key
		int idx = (position & this.packingMask) << 1;
		bucket.writeInt(idx, hash);

		idx++;
		bucket.writeInt(idx, key);
	}

	@Override
	public int readHashCode(final int position) {
		final IChunkInteger bucket = this.keys[position >>> this.packingOrder];
		final int idx = (position & this.packingMask) << 1;
		return bucket.readInt(idx);
	}

	@Override
	public int keyCapacity() {
		return 1 << this.order;
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		int currentOrder = this.order;
		int capacity = this.keys.length << this.packingOrder;

		// The order rises by at most one per call, even when targetCapacity is more than double
		// the current key capacity.
		if (1 << currentOrder < targetCapacity) {
			currentOrder++;
		}
		if (capacity < targetCapacity) {
			while (capacity < targetCapacity) {
				// The shift is done in long arithmetic and clamped, so doubling past 2^30 yields
				// Integer.MAX_VALUE instead of overflowing to a negative int.
				capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
			}
			final IChunkInteger[] newKeys =
					Arrays.copyOf(this.keys, capacity >>> this.packingOrder);
			// The copied array is published with an ordered store, so its contents are written
			// before the new reference becomes visible.
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
		this.order = currentOrder;
	}

	@Override
	public AbstractHash.HashTable createHashTable(final long capacity) {
		return createBufferHashTable(capacity);
	}

	@Override
	protected int hashCode(final Integer key) {
		return IntegerDictionary.intHashCode(key);
	}

	@Override
	public int readInt(final int position) {
		return read(position);
	}

	@Override
	public int getIntPosition(final int key) {
		return getPosition(key);
	}

	@Override
	public int mapInt(final int key) {
		return map(key);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// keySet
		final int currentSize = size();
		// The output is the key count followed by the keys in position order. readExternal maps
		// them back in that same order.
		out.writeInt(currentSize);
		for (int i = 0; i < currentSize; i++) {
			out.writeInt(read(i));
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		final int currentSize = in.readInt();
		for (int k = 0; k < currentSize; k++) {
			map(in.readInt());
		}
	}

	@Override
	public void destroy() {
		// Null entries are chunks that storeKey never allocated.
		for (final IChunkInteger chunk : this.keys) {
			if (chunk != null) {
				chunk.destroy().run();
			}
		}
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Keys live in chunks that are sized up front, so there is nothing to compress, and an
		// empty task set is returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final AMemoryStatistic stat = super.getMemoryStatistic(blockIdsCollector);
		for (final IChunkInteger key : this.keys) {
			if (key != null) {
				stat.append(key.getMemoryStatistic(blockIdsCollector));
			}
		}
		return stat;

	}

}
