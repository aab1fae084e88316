/*
 * Supplies the generic bitmap index with QfsBitmap instances and hands logical combinations to
 * FastLogicalQfsBitmap. The superclass calls the protected factory methods, while callers use the
 * public ones to build, AND and OR bitmaps of this concrete type.
 */
package com.ixdaro.activepivot.core.impl.internal.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.ABitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.bitmap.internal.impl.FastLogicalQfsBitmap;
import com.ixdaro.tech.bitmap.internal.impl.QfsBitmap;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.List;

/**
 * Bitmap index implementation working with {@link QfsBitmap} bitmaps.
 *
 * @see QfsBitmap
 */
public class QfsBitmapIndex extends ABitmapIndex<QfsBitmap> {

	/**
	 * The capacity is passed unchanged to ABitmapIndex, which sizes its own storage from it.
	 */
	public QfsBitmapIndex(int capacity) {
		super(capacity);
	}

	@Override
	protected QfsBitmap[] createBitmapArray(int size) {
		return new QfsBitmap[size];
	}

	@Override
	public QfsBitmap createBitmap() {
		return QfsBitmap.createEmpty();
	}

	@Override
	public QfsBitmap createBitmap(int bufferSize) {
		return new QfsBitmap(bufferSize);
	}

	/**
	 * Fixed initial buffer size for the bitmap the superclass keeps as a cache.
	 */
	@Override
	protected QfsBitmap createCacheBitmap() {
		return new QfsBitmap(1024);
	}

	@Override
	protected QfsBitmap createEmptyBitmap() {
		return QfsBitmap.createEmpty();
	}

	@Override
	public QfsBitmap createOnesBitmap(int nbiSize) {
		return QfsBitmap.createOnesBitmap(nbiSize);
	}

	@Override
	public QfsBitmap and(IBitmap... filters) {
		return FastLogicalQfsBitmap.and(filters);
	}

	/**
	 * The cast checks the array's runtime type, so callers must pass an actual QfsBitmap[]; a
	 * plain IBitmap[] throws ClassCastException.
	 */
	@Override
	public void and(IMatchProcedure p, IBitmap[] filters) {
		FastLogicalQfsBitmap.and(p, (QfsBitmap[]) filters);
	}

	/**
	 * The raw List cast lets a list of any IBitmap subtype reach FastLogicalQfsBitmap.or without a
	 * copy.
	 */
	@Override
	public QfsBitmap or(List<? extends IBitmap> filters) {
		return FastLogicalQfsBitmap.or((List) filters);
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector heapDumpMode) {
		// Reports the index as BitmapIndex, created by this class, with a footprint taken from
		// sizeInBytes().
		return new DefaultMemoryStatistic.Builder()
				.withName("BitmapIndex")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, this.sizeInBytes())
				.build();
	}
}
