package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.IBlockAllocator;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Allocates pieces of one size from as many block allocators as needed: a new block allocator is
 * created when all the existing ones are full.
 */
public class BlockAllocatorManager implements IBlockAllocator {

	/** Creates the block allocators. */
	protected final ASlabMemoryAllocator.IBlockAllocatorFactory factory;

	/** The tracker of the memory of the slab allocator. */
	protected final ISlabMemoryTracker tracker;

	/** The size of a piece, in bytes. */
	protected final long size;

	/** The size of the block of each block allocator, in bytes. */
	protected final long blockSize;

	/** Whether the pieces are a multiple of the largest page size, and so backed by huge pages. */
	protected final boolean useHugePage;

	/** The block allocators, in their order of creation. */
	protected final List<ABlockAllocator> allocators = new CopyOnWriteArrayList<>();

	/**
	 * @param factory creates the block allocators
	 * @param tracker the tracker of the memory of the slab allocator
	 * @param size the size of a piece, in bytes
	 * @param blockSize the size of the block of each block allocator, in bytes
	 */
	public BlockAllocatorManager(
			final ASlabMemoryAllocator.IBlockAllocatorFactory factory,
			final ISlabMemoryTracker tracker,
			final long size,
			final long blockSize) {
		this.factory = factory;
		this.tracker = tracker;
		this.size = size;
		// A block always holds at least one piece. For example, a size of 8 MiB with a blockSize
		// of 2 MiB gives blocks of 8 MiB.
		this.blockSize = Math.max(blockSize, size);
		final long[] pageSizes = IPlatform.CURRENT_PLATFORM.getSupportedPageSizes();
		final long largestPage = pageSizes == null || pageSizes.length == 0 ? 0L : pageSizes[pageSizes.length - 1];
		// The length check comes first, so a null or empty list never reaches size % 0. With a
		// single page size, huge pages are never used. The last entry is taken as the largest
		// page.
		this.useHugePage = pageSizes != null && pageSizes.length > 1 && size % largestPage == 0;
	}

	@Override
	public long size() {
		return this.size;
	}

	@Override
	public long allocate() {
		// This is the lock-free fast path. The copy-on-write list gives each iteration a snapshot
		// that later additions do not disturb.
		for (final ABlockAllocator allocator : this.allocators) {
			final long address = allocator.allocate();
			if (address != NULL_POINTER) {
				return address;
			}
		}
		synchronized (this) {
			// Another thread may have added an allocator while this one scanned, so the newest one
			// is tried again before another is created.
			if (!this.allocators.isEmpty()) {
				final long address = this.allocators.get(this.allocators.size() - 1).allocate();
				if (address != NULL_POINTER) {
					return address;
				}
			}
			final ABlockAllocator allocator = this.factory.create(this.size, this.blockSize, this.useHugePage);
			this.allocators.add(allocator);
			return allocator.allocate();
		}
	}

	@Override
	public void free(final long pointer) {
		for (final ABlockAllocator allocator : this.allocators) {
			if (allocator.contains(pointer)) {
				allocator.free(pointer);
				return;
			}
		}
		throw new IllegalArgumentException("The address " + pointer + " was not allocated by " + this);
	}

	@Override
	public synchronized void release() {
		for (final ABlockAllocator allocator : this.allocators) {
			allocator.release();
		}
		this.allocators.clear();
	}

	@Override
	public boolean hasCache() {
		for (final ABlockAllocator allocator : this.allocators) {
			if (allocator.hasCache()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public long cacheEvictOperation(final long bytesToEvict) {
		long evicted = 0L;
		for (final ABlockAllocator allocator : this.allocators) {
			// A negative target evicts without limit: each allocator gets -1 and the loop never
			// stops early. Otherwise each allocator gets only the remainder, e.g. a target of 100
			// with 60 evicted by the first leaves 40 for the next.
			if (bytesToEvict >= 0 && evicted >= bytesToEvict) {
				break;
			}
			evicted += allocator.cacheEvictOperation(bytesToEvict < 0 ? -1L : bytesToEvict - evicted);
		}
		return evicted;
	}

	/** @return the memory held in the caches of the block allocators, in bytes */
	public long getCacheMemory() {
		long cached = 0L;
		for (final ABlockAllocator allocator : this.allocators) {
			synchronized (allocator) {
				// The cache holds pieces, so its count times the piece size gives bytes.
				cached += allocator.cache.size() * this.size;
			}
		}
		return cached;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + this.size + "; blockSize=" + this.blockSize
				+ "; allocators=" + this.allocators.size() + "]";
	}

}
