package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;

/** Cache of the bitmaps computed for filter entries over a bitmap index. */
@Value
@AllArgsConstructor
public class FilterCache<IndexT extends IBitmapIndex> {

	/**
	 * Only the matcher counts for equality and hashing; the cache contents are excluded.
	 */
	IndexT bitmapMatcher;
	@EqualsAndHashCode.Exclude
	Map<IFilterCacheEntry, IBitmap> cache;

	/**
	 * Constructor.
	 *
	 * @param bitmapMatcher The bitmap index to use to build the cache.
	 */
	public FilterCache(IndexT bitmapMatcher) {
		// A concurrent map is used so the cache can be filled from more than one thread.
		this(bitmapMatcher, new ConcurrentHashMap<>());
	}

}
