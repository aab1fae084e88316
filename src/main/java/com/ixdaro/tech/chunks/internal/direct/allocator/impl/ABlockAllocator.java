package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.IBlockAllocator;

import java.util.ArrayDeque;

/**
 * Base of the allocators of pieces of one size carved out of a block of virtual memory.
 *
 * <p>{@link #init()} reserves the block of {@code blockSize} bytes; each piece of {@code size}
 * bytes is committed when it is allocated and decommitted when it is freed, unless the tracker lets
 * freed pieces stay committed in a cache for the next allocations. {@link #allocate()} returns
 * {@link #NULL_POINTER} when every piece of the block is in use. The committed memory is counted as
 * reserved in the tracker, the cached memory as cache memory.
 */
public abstract class ABlockAllocator implements IBlockAllocator {

	/** The tracker of the memory of the slab allocator. */
	protected final ISlabMemoryTracker tracker;

	/** The size of a piece, in bytes. */
	protected final long size;

	/** The size of the block of virtual memory, in bytes. */
	protected final long blockSize;

	/** Whether the memory is backed by huge pages. */
	protected final boolean useHugePage;

	/** The number of pieces of the block. */
	protected final int capacity;

	/** The number of pieces already carved out of the block. */
	protected int count;

	/** The freed pieces that stay committed. */
	protected final ArrayDeque<Long> cache = new ArrayDeque<>();

	/** The freed pieces that were decommitted. */
	protected final ArrayDeque<Long> freed = new ArrayDeque<>();

	/** The address of the block, 0 before {@link #init()}. */
	protected long baseAddress;

	/**
	 * @param tracker the tracker of the memory of the slab allocator
	 * @param size the size of a piece, in bytes
	 * @param blockSize the size of the block of virtual memory, in bytes
	 * @param useHugePage whether the memory is backed by huge pages
	 */
	protected ABlockAllocator(
			final ISlabMemoryTracker tracker,
			final long size,
			final long blockSize,
			final boolean useHugePage) {
		this.tracker = tracker;
		this.size = size;
		this.blockSize = blockSize;
		this.useHugePage = useHugePage;
		// Integer division: bytes after the last whole piece stay unused. For example, a
		// 1,048,576-byte block of 3,000-byte pieces gives 349 pieces and 1,576 spare bytes. A size
		// of 0 throws ArithmeticException.
		this.capacity = (int) (blockSize / size);
	}

	/**
	 * Reserves the virtual memory of the block.
	 *
	 * @param blockSize the size of the block, in bytes
	 * @return the address of the block
	 */
	protected abstract long virtualAlloc(long blockSize);

	/** Commits the memory of a piece. */
	protected abstract void doAllocate(long address, long size);

	/** Decommits the memory of a piece. */
	protected abstract void doFree(long address, long size);

	/** Gives the virtual memory of the block back. */
	protected abstract void doRelease(long baseAddress, long blockSize);

	/** Reserves the block. */
	public synchronized void init() {
		// 0 marks an unreserved block, so the first allocate after construction or after release
		// reserves a new one.
		if (this.baseAddress == 0L) {
			this.baseAddress = virtualAlloc(this.blockSize);
		}
	}

	/**
	 * @param pointer an address
	 * @return whether the address is in the block
	 */
	public boolean contains(final long pointer) {
		return pointer >= this.baseAddress && pointer < this.baseAddress + this.blockSize;
	}

	/** @return whether no piece of the block is in use */
	public synchronized boolean isEmpty() {
		// Also true before the first allocation and after release, when count is 0.
		return this.cache.size() + this.freed.size() == this.count;
	}

	/**
	 * Adds memory to the cache memory of the tracker.
	 *
	 * @param v the bytes added, negative when removed
	 */
	protected void addCacheMemory(final long v) {
		this.tracker.addCacheMemory(v);
	}

	/**
	 * Empties the cache when the block is released.
	 *
	 * @return the number of pieces that were in the cache
	 */
	protected int updateCacheMemoryAfterRelease() {
		// Cached pieces are still committed, so they count as both cache and reserved memory.
		// Releasing the block drops both.
		final int nbBlocks = this.cache.size();
		this.cache.clear();
		addCacheMemory(-nbBlocks * this.size);
		this.tracker.addReservedMemory(-nbBlocks * this.size);
		return nbBlocks;
	}

	private void commit(final long address) {
		doAllocate(address, this.size);
		this.tracker.addReservedMemory(this.size);
	}

	private void decommit(final long address) {
		doFree(address, this.size);
		this.tracker.addReservedMemory(-this.size);
	}

	@Override
	public long size() {
		return this.size;
	}

	@Override
	public synchronized long allocate() {
		init();
		// A cached piece is still committed, so only cache memory drops, not reserved memory. push
		// and pop both use the head, so the latest freed piece is reused first.
		if (!this.cache.isEmpty()) {
			addCacheMemory(-this.size);
			return this.cache.pop();
		}
		final long address;
		// Decommitted pieces are reused before new ones are carved.
		if (!this.freed.isEmpty()) {
			address = this.freed.pop();
		} else if (this.count < this.capacity) {
			// For example, count 3 and size 4096 give baseAddress + 12288.
			address = this.baseAddress + this.count * this.size;
			this.count++;
		} else {
			return NULL_POINTER;
		}
		commit(address);
		return address;
	}

	@Override
	public synchronized void free(final long pointer) {
		if (this.tracker.useCache()) {
			this.cache.push(pointer);
			addCacheMemory(this.size);
		} else {
			decommit(pointer);
			this.freed.push(pointer);
		}
	}

	@Override
	public synchronized void release() {
		updateCacheMemoryAfterRelease();
		if (this.baseAddress != 0L) {
			doRelease(this.baseAddress, this.blockSize);
			this.baseAddress = 0L;
		}
		// The next allocate carves from the start of a newly reserved block.
		this.freed.clear();
		this.count = 0;
	}

	@Override
	public synchronized boolean hasCache() {
		return !this.cache.isEmpty();
	}

	/** Decommits cached pieces until the given bytes are evicted, all of them for a negative number. */
	@Override
	public synchronized long cacheEvictOperation(final long bytesToEvict) {
		long evicted = 0L;
		// A negative value evicts every cached piece; 0 evicts none. Whole pieces are evicted, so
		// more than asked can go: 5,000 bytes with 4,096-byte pieces evicts 8,192.
		while (!this.cache.isEmpty() && (bytesToEvict < 0 || evicted < bytesToEvict)) {
			final long address = this.cache.pop();
			decommit(address);
			this.freed.push(address);
			evicted += this.size;
		}
		// Cache memory is lowered once for the batch; decommit already lowered reserved memory per
		// piece.
		addCacheMemory(-evicted);
		return evicted;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + this.size + "; blockSize=" + this.blockSize + "; count="
				+ this.count + "; cache=" + this.cache.size() + "]";
	}

}
