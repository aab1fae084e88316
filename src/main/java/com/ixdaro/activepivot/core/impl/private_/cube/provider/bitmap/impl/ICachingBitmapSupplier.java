package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.function.Function;

/** {@link Function Function} used to retrieve data from a {@link FilterCache}. */
@FunctionalInterface
public interface ICachingBitmapSupplier<IndexT extends IBitmapIndex> extends Function<FilterCache<IndexT>, IBitmap> {
}
