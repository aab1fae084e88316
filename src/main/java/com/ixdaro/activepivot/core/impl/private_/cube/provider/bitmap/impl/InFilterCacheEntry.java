package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import gnu.trove.list.array.TIntArrayList;

/**
 * Immutable representation of a cache entry for an in filter.
 *
 * @param mappingCoord The coordinate of the visited mapping field for which to cache the associated
 *                     bitmap index set
 * @param values       The visited mapping values for which to cache the associated bitmap index
 *                     set.
 */
record InFilterCacheEntry(int mappingCoord, TIntArrayList values) implements IFilterCacheEntry {
}
