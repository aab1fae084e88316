/*
 * Runs the parent's expand-location matching against a bitmap aggregate provider while holding
 * that provider's bitmap matcher read lock. Each of the three overrides takes the read lock,
 * delegates unchanged to the parent and releases it in a finally block. Matching therefore cannot
 * overlap with appendPointsToBitmapIndex, which takes the write lock of the same ReadWriteLock for
 * each block of appended points.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedExpandLocationProcedure;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * {@link AIndexedExpandLocationProcedure} using bitmaps.
 */
public class BitmapExpandLocationProcedure
		extends AIndexedExpandLocationProcedure<IWritableBitmapIndex> {

	/**
	 * @param location See {@link #location}
	 * @param analysisLevelsToExpand See {@link #analysisLevelsToExpand}
	 * @param restrictOnHierarchies See {@link #restrictOnHierarchies}
	 * @param hierarchicalMapping See {@link #hierarchicalMapping}
	 * @param maxExpandedRowCount See {@link #maxExpandedRowCount}
	 */
	public BitmapExpandLocationProcedure(
			final StandardScopeLocation location,
			final List<? extends ILevelInfo> analysisLevelsToExpand,
			final List<? extends IHierarchy> restrictOnHierarchies,
			final IInternalHierarchicalMapping hierarchicalMapping,
			final int maxExpandedRowCount) {
		// Arguments go to the parent unchanged; this class adds no state of its own.
		super(
				location,
				analysisLevelsToExpand,
				restrictOnHierarchies,
				hierarchicalMapping,
				maxExpandedRowCount);
	}

	@Override
	protected void doMatchProcedureWithoutFilters(
			final AIndexedAggregateProviderBase<IWritableBitmapIndex> base,
			final MatchProcedure proc,
			final IBitmap impactedPoints) {
		// The cast requires base to be a BitmapAggregateProviderBase; any other indexed provider
		// throws ClassCastException before a lock is taken.
		final Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		// The lock is taken before the try block, so the finally block only unlocks a lock that is
		// actually held.
		lock.lock();
		try {
			// Several readers may match at once under the read lock, while a writer appending
			// points to the bitmap index waits until they finish.
			super.doMatchProcedureWithoutFilters(base, proc, impactedPoints);
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void doMatchProcedureWithFilters(
			final AIndexedAggregateProviderBase<IWritableBitmapIndex> base,
			final MatchProcedure proc,
			final IBitmap impactedPoints,
			final IBitmap filtersBitmap) {
		final Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		lock.lock();
		try {
			// Same locking as the unfiltered case; the filters bitmap is passed through as given.
			super.doMatchProcedureWithFilters(base, proc, impactedPoints, filtersBitmap);
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected boolean processWithFilters(
			final AIndexedAggregateProviderBase<IWritableBitmapIndex> base,
			final IBitmap cell,
			final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IWritableBitmapIndex> compiledFilter) {
		final Lock lock = ((BitmapAggregateProviderBase) base).bitmapMatcherLock.readLock();
		lock.lock();
		try {
			// The value is computed under the lock and returned only after finally has released
			// it.
			return super.processWithFilters(base, cell, compiledFilter);
		} finally {
			lock.unlock();
		}
	}
}
