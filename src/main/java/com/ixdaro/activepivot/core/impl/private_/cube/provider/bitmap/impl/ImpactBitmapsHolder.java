package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holder of bitmaps pertaining to the impact of transactions in a {@link AIndexedPartitionedAggregateProviderTransaction}.
 *
 */
public class ImpactBitmapsHolder<IndexT extends IBitmapIndex> {

	/** The filter for which the bitmaps are related. */
	protected final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter;

	/** Bitmaps over the points that are impacted by the last transactions. */
	protected List<IBitmap> impactedPointsBitmaps;

	/** Merge of {@link #impactedPointsBitmaps}. */
	protected IBitmap mergedImpactedPointsBitmaps;

	/** The bitmap matcher. */
	protected final IBitmapIndex bitmapMatcher;

	/**
	 * Builds an {@link ImpactBitmapsHolder} from the given compiled filter and an already merged
	 * impacted points bitmap.
	 *
	 * @param compiledFilter       Compiled filter the impact of which the holder stores.
	 * @param impactedPointsBitmap Bitmap of the impacted points.
	 * @param bitmapMatcher        Bitmap matcher holding the impact of the compiled filter.
	 */
	public ImpactBitmapsHolder(
			AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter,
			IBitmap impactedPointsBitmap,
			IBitmapIndex bitmapMatcher) {
		// This constructor leaves the bitmap list null, so complete() does nothing and the given
		// bitmap is kept as the merged result.
		this.compiledFilter = compiledFilter;
		this.mergedImpactedPointsBitmaps = impactedPointsBitmap;
		this.bitmapMatcher = bitmapMatcher;
	}

	/**
	 * Builds an {@link ImpactBitmapsHolder} from the given mutable compiled filter and using a list to hold
	 * impacted points bitmaps.
	 *
	 * @param compiledFilter Compiled filter the impact of which the holder stores.
	 * @param bitmapMatcher  Bitmap matcher holding the impact of the compiled filter.
	 */
	public ImpactBitmapsHolder(
			AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter,
			IBitmapIndex bitmapMatcher) {
		// The merged bitmap stays null until complete() is called.
		this.compiledFilter = compiledFilter;
		this.impactedPointsBitmaps = new ArrayList<>();
		this.bitmapMatcher = bitmapMatcher;
	}

	/**
	 * Completes the bitmap of impacted points and frees the bitmaps list.
	 */
	public void complete() {
		// A null list means the holder is already complete, so repeated calls change nothing.
		if (impactedPointsBitmaps != null) {
			this.mergedImpactedPointsBitmaps = mergeBitmaps();

			// Free the bitmap list
			impactedPointsBitmaps = null;
		}
	}

	/**
	 * Merges all the bitmaps of the list to return a {@link IBitmap} resulting from the OR operation applied
	 * to them.
	 *
	 * @return A {@link IBitmap} resulting from the OR operation applied to all the bitmaps of the list.
	 */
	protected IBitmap mergeBitmaps() {
		// Remove null bitmaps
		Iterator<IBitmap> it = impactedPointsBitmaps.iterator();
		// Null entries are dropped first so that the size checks and the OR below only see real
		// bitmaps.
		while (it.hasNext()) {
			if (it.next() == null) {
				it.remove();
			}
		}

		int numImpactedPointsBitmaps = impactedPointsBitmaps.size();
		if (numImpactedPointsBitmaps == 0) {
			// With no bitmaps, the result is an empty bitmap from the matcher, never null.
			return bitmapMatcher.createBitmap();
		} else if (numImpactedPointsBitmaps == 1) {
			IBitmap impactedPointsBitmap = impactedPointsBitmaps.get(0);
			// After the null removal above, this element is never null, so the else branch is not
			// reached.
			if (impactedPointsBitmap != null) {
				// A single bitmap is returned as it is, not as a fresh result of an OR.
				return impactedPointsBitmap;
			} else {
				return bitmapMatcher.createBitmap();
			}
		} else {
			return bitmapMatcher.or(impactedPointsBitmaps);
		}
	}

}
