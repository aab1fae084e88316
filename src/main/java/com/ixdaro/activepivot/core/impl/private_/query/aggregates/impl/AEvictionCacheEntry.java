/*
 * Supplies the previous and next links that let eviction cache entries form a doubly linked list;
 * each setter stores only this entry's side, so the caller must update the neighbouring entry as
 * well.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionCache;

/**
 * Abstract implementation of {@link IEvictionCache.IEvictionCacheEntry} for reuse.
 */
public abstract class AEvictionCacheEntry implements IEvictionCache.IEvictionCacheEntry {

	/**
	 * The next cache entry
	 */
	protected IEvictionCache.IEvictionCacheEntry nextEntry;

	/**
	 * The previous cache entry
	 */
	protected IEvictionCache.IEvictionCacheEntry previousEntry;

	@Override
	public IEvictionCache.IEvictionCacheEntry getPreviousEntry() {
		return this.previousEntry;
	}

	@Override
	public void setPreviousEntry(final IEvictionCache.IEvictionCacheEntry previousEntry) {
		this.previousEntry = previousEntry;
	}

	@Override
	public IEvictionCache.IEvictionCacheEntry getNextEntry() {
		return this.nextEntry;
	}

	@Override
	public void setNextEntry(final IEvictionCache.IEvictionCacheEntry nextEntry) {
		this.nextEntry = nextEntry;
	}

	@Override
	public int getEntrySize() {
		// Size is always 0 and setEntrySize discards its argument, so a subclass that tracks size
		// must override both.
		return 0;
	}

	@Override
	public void setEntrySize(final int entrySize) {
		// Do nothing
	}

}
