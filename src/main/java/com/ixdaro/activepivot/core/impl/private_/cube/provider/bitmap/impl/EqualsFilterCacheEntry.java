package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

/**
 * Immutable representation of a cache entry for an equals filter.
 *
 * @param mappingCoord The coordinate of the visited mapping field for which to cache the associated
 *                     bitmap index set
 * @param value        The visited mapping value for which to cache the associated bitmap index
 *                     set.
 */
record EqualsFilterCacheEntry(int mappingCoord, int value) implements IFilterCacheEntry {
}
