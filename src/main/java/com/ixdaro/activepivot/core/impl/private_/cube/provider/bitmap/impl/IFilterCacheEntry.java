package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

/**
 * Helper interface for filter cache entries.
 */
public interface IFilterCacheEntry {

	/**
	 * Returns the coordinate that caches its associated bitmap.
	 *
	 * @return The coordinate that caches its associated bitmap.
	 */
	int mappingCoord();
}
