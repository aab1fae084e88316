package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.context.filter.CubeRestrictionWalker;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Removal aggregate collector for {@link AIndexedAggregateProviderTransaction}.
 * <p>
 * May not be thread-safe: see {@link #unsafeAssignTargetRowsAndCount(long[], IAggregationBinding, IAggregationBinding)}.
 */
public class BitmapRemovalAggregateCollector<IndexT extends IBitmapIndex> extends ABitmapAggregateCollector<IndexT>{

	/** Logger */
	protected static final Logger logger = MessagesCore.getLogger(BitmapRemovalAggregateCollector.class);

	/**
	 * Caps how many unknown points are collected and logged before the lookup loop stops; once the
	 * cap is reached the message says "at least" this many.
	 */
	private static final int UNKNOWN_POINT_LIMIT = 10;

	/**
	 Rows that have been added in this transaction
	 for which we removed the last contribution. */
	protected volatile TIntList addRemoveWithinTransaction = new TIntArrayList();

	/**
	 *  Indices of points whose aggregates were removed, candidates for removal from the point index.
	 *  Stored as a set, since a point could be removed more than once.
	 */
	protected final TIntCollection removedPointsCandidates = new TIntHashSet();

	/** Indices of points that have to be filtered at the end of the construction of the aggregate provider. */
	protected IBitmap removedPointsCandidatesBitmap;

	/**
	 * @param transaction The transaction to merge into.
	 */
	public BitmapRemovalAggregateCollector(AIndexedAggregateProviderTransaction<IndexT> transaction) {

		super(transaction);
	}

	/**
	 * Maps each contribution to its position in the parent point index and packs that position
	 * with the contribution index. Any unknown point makes the whole call fail; nothing is
	 * returned in part.
	 */
	@Override
	protected long[] mapContributions(IPointList contributedPoints, int numContributions) throws ContributionException {
		// Check that all points have a corresponding position in the point index
		List<ILocation> unknownPoints = null;

		ContributionException ex = null;

		ColumnarIntegerArrayDictionary parentPointIndex =
				transaction.getBase().pointIndex;

		final long[] mapping = new long[numContributions];
		// Perform lookup for all points
		// In case of failure, continue to count the number of trouble-making points up to limit
		for (int c = 0; c < numContributions; ++c) {
			// A negative position means the point is absent from the parent's point index, so
			// there is no aggregate to disaggregate it from.
			final int pointPos = parentPointIndex.getPosition(contributedPoints, c);
			if (pointPos < 0) {
				// Build an ILocation
				final int length = contributedPoints.readLength(c);
				final int[] pt = new int[length];
				for (int i = 0; i < length; i++) {
					pt[i] = contributedPoints.readCoordinate(c, i);
				}
				final ILocation loc = transaction.getBase()
						.getHierarchicalMapping().pointToLocation(pt);
				// The exception is built once, from the first unknown point only; later unknown
				// points are only added to the logged list.
				if (null == ex) {
					unknownPoints = new ArrayList<>();
					ex = new ContributionException("Trying to disaggregate an unknown point (contribution {1} on {2}): {0}",
							loc,
							c,
							numContributions);
				}
				unknownPoints.add(loc);
				// The break leaves the remaining entries of the mapping unset, which is fine only
				// because the exception below is always thrown in this case.
				if (unknownPoints.size() >= UNKNOWN_POINT_LIMIT) {
					break;
				}
			}
			// This is also reached for unknown points with a negative position, but that mapping
			// is never returned because the exception is thrown.
			mapping[c] = Bits.pack(pointPos, c);
		}

		if (null != ex) {
			// Issues were encountered ; log them and throw the exception
			final StringBuilder b = new StringBuilder();
			b.append("Found ");
			// Reaching the limit means the loop stopped early, so the real count may be higher.
			if (unknownPoints.size() >= UNKNOWN_POINT_LIMIT) {
				b.append("at least ");
			}
			b.append(unknownPoints.size()).append(" unknown points among the ").append(numContributions).append(" contributions to disaggregate: ");
			for (ILocation loc : unknownPoints) {
				b.append(loc).append(" ; ");
			}
			// Remove the last separator
			b.setLength(b.length() - 2);
			// A supplier is passed so the message text is built only if SEVERE logging is enabled.
			logger.severe(b::toString);

			throw ex;
		}
		return mapping;
	}

	/**
	 * Not thread-safe. The caller must ensure that no other thread mutates the state of the collector.
	 * {@inheritDoc}
	 */
	@Override
	protected long[] unsafeAssignTargetRowsAndCount(
			final long[] pointToContributionMapping,
			IAggregationBinding countBinding,
			IAggregationBinding selfCountBinding) throws ContributionException{

		final AIndexedAggregateProviderTransaction<IndexT> transaction =
				super.transaction;

		// load instance variables in local variables for speed
		final IIntegerArrayTransaction pointToAggregateMapping = transaction.pointToAggregateMappingTransaction;
		final AIndexedAggregateProviderBase<IndexT> base = transaction.getBase();
		final AggregateStore aggStore = base.aggregateStore;

		final int emptyValue = pointToAggregateMapping.getEmptyValue();
		final int numContributions = pointToContributionMapping.length;

		final long[] mappings = new long[numContributions];

		// Rows below the initial store size are shared with the parent and must not be modified in
		// place. Rows at or above it were created by this transaction.
		final int aggBaseSize = transaction.initialStoreSize;
		int nextNewRow = transaction.storeSize;

		for (int c = 0; c < numContributions; ++c) {
			final long m = pointToContributionMapping[c];
			final int pointPos = Bits.unpack1(m);
			final int contribPos = Bits.unpack2(m);

			// The point is marked as impacted before the empty-row check, so it stays recorded
			// even if this call then throws.
			addImpactedPoint(pointPos);

			final int previousRow = pointToAggregateMapping.getValue(pointPos);
			if (previousRow == emptyValue) {
				// This point does not currently contribute to any aggregate
				throw new ContributionException(MessageUtil.formMessage("Trying to disaggregate from empty row: {0}", pointPos));
			}

			final long currentCount = aggStore.count(previousRow);
			assert currentCount > 0;

			// When the count is 1, removing this contribution leaves the aggregate with no
			// contributions, so the point is unmapped instead of being disaggregated.
			if (currentCount == 1) {
				// The last contribution gets removed: reset the entry in pointToAggregateMapping
				pointToAggregateMapping.set(pointPos, emptyValue);
				// Remove the target row
				// packed long: previous row index, -1 as target row index (no target row)
				mappings[c] = Bits.pack(previousRow, -1);
				// Schedule the corresponding point for removal from the PIL
				removedPointsCandidates.add(pointPos);
				// if this row belongs to the transaction, it can be collected
				if(previousRow >= aggBaseSize) {
					// Only rows created by this transaction are listed for discarding at commit;
					// shared parent rows must stay.
					addRemoveWithinTransaction.add(previousRow);
				}
			} else {
				// Other contributions must be removed
				if (previousRow < aggBaseSize) {
					// The row is shared with a parent: a new target row is needed
					// => set current contribution to the new row index
					final int row = nextNewRow++;
					// Copy-on-write: the shared parent row keeps its values, and this
					// contribution's target becomes a fresh row allocated after the current store
					// size.
					mappings[c] = Bits.pack(previousRow, row);
					// => update the entry
					pointToAggregateMapping.set(pointPos, row);
					// => init the new row as a copy of the previous
					base.ensureCapacity(row + 1);
					// Copy the count values on the calling thread.
					selfCountBinding.copy(previousRow, row);
					// Disaggregate the contribution
					countBinding.disaggregate(contribPos, row);
				} else {
					// Source and target are the same row, so later column contributions update it
					// in place.
					mappings[c] = Bits.pack(previousRow, previousRow);
					// The current row belongs to this transaction, we can modify it
					countBinding.disaggregate(contribPos, previousRow);
				}
			}
		}
		// Publishes the rows allocated above. If a ContributionException is thrown partway
		// through, this line is skipped.
		transaction.updateStoreSize(nextNewRow);

		return mappings;
	}

	@Override
	protected void contributeToColumn(
			final int baseSize,
			final int rowInAggregateProviderPointIndex,
			final int rowInContributedValues,
			final int previousRowInAggregateProvider,
			final int newRowInAggregateProvider,
			IAggregationBinding columnBinding,
			IAggregationBinding selfColumnBinding) {

		// A negative target row is the marker set for a fully removed aggregate, so there are no
		// column values to update.
		if (newRowInAggregateProvider < 0) {
			// Fully disaggregated
			return;
		}

		// The column update runs under the fence taken from the parent collector, unlike the count
		// update done on the calling thread.
		final Object fence = acquireFence();
		try {
			// For a row copied from the parent, each column is copied here before being
			// disaggregated. Only the count columns were copied during row assignment.
			if (previousRowInAggregateProvider < baseSize) {
				// Copy the values from parent row to transaction row, before updating it.
				selfColumnBinding.copy(previousRowInAggregateProvider, newRowInAggregateProvider);
				columnBinding.disaggregate(rowInContributedValues, newRowInAggregateProvider);
			} else {
				// The current row has already been copied from parent row
				columnBinding.disaggregate(rowInContributedValues, newRowInAggregateProvider);
			}
		} finally {
			releaseFence(fence);
		}
	}

	@Override
	public void removeWhere(AggregateRemoveWhereHolder holder) {
		final ICubeRestriction condition = holder.getCondition();

		// Check for a special case: no condition, "true" is reserved for a specific case
		if (ICubeRestriction.trueRestriction() == condition) {
			// The reserved true restriction is compared by identity and means remove everything,
			// which skips compiling a filter.
			truncate();
		} else {
			// A null bitmap here means every point matches, so removeInPointIndex falls back to
			// removing all points.
			final IBitmap bitmap = findMatchingAggregates(condition);
			removeInPointIndex(bitmap);
		}
	}

	@Override
	public void truncate() {
		final IIntegerArrayTransaction pointToAggregateMapping =
				transaction.pointToAggregateMappingTransaction;
		final int emptyValue = pointToAggregateMapping.getEmptyValue();

		removeAll(pointToAggregateMapping, emptyValue);
	}

	/**
	 * Returns a bitmap of the points to be removed.
	 * {@code null} means that all points match.
	 *
	 * @param databaseCondition The condition of the 'removeWhere'.
	 *
	 * @return The bitmap of the matching aggregates.
	 */
	@Nullable
	protected IBitmap findMatchingAggregates(final ICubeRestriction databaseCondition) {
		@SuppressWarnings("unchecked") final AIndexedAggregateProviderBase<IndexT> base =
				getBase();
		final DictionarizingFilterVisitor<Function<FilterCache<IndexT>, IBitmap>> conditionCompiler = new DictionarizingFilterVisitor<>(
				base.createFilterCompiler(), base.getHierarchicalMapping());
		@SuppressWarnings("unchecked") final Function<FilterCache<IndexT>, IBitmap> bitmapComputer =
				new CubeRestrictionWalker<>(
						conditionCompiler,
						base.getHierarchicalMapping()).convert(databaseCondition);

		// Each call builds a new FilterCache, so cached bitmaps are shared only within the
		// evaluation of this one condition.
		return bitmapComputer.apply(new FilterCache<>(base.bitmapMatcher));
	}

	private void removeInPointIndex(final @Nullable IBitmap bitmap) {
		final IIntegerArrayTransaction pointToAggregateMapping =
				transaction.pointToAggregateMappingTransaction;
		final int emptyValue = pointToAggregateMapping.getEmptyValue();

		if (null == bitmap) {
			// Truncate operation
			removeAll(pointToAggregateMapping, emptyValue);
		} else {
			// The index of the target rows (in the row-store array) is set to the empty value
			bitmap.forEachBit(i -> {
				// Unlike removeAll, each point removed here is recorded as impacted and as a
				// candidate for removal from the point index.
				removePoint(pointToAggregateMapping, emptyValue, i);
				return true;
			});
		}
	}

	/**
	 * Clears every point mapping, then lets the transaction drop its data. Impacted points and
	 * removal candidates are not recorded here.
	 */
	private void removeAll(final IIntegerArrayTransaction pointToAggregateMapping, final int emptyValue) {
		final int size = pointToAggregateMapping.size();
		for (int i = 0; i < size; ++i) {
			// The index of the target row (in the row-store array) is set to the empty value
			pointToAggregateMapping.set(i, emptyValue);
		}
		transaction.removeAll();
	}

	private void removePoint(final IIntegerArrayTransaction pointToAggregateMapping, final int emptyValue, final int pointPos) {
		pointToAggregateMapping.set(pointPos, emptyValue);
		addImpactedPoint(pointPos);
		removedPointsCandidates.add(pointPos);
	}

	@Override
	protected void prepareCommit(IEpoch epoch) {
		// Remove the additions that contributed zero-times within the transaction.
		if (!addRemoveWithinTransaction.isEmpty()) {
			transaction.getBase()
					.addDiscardableRows(addRemoveWithinTransaction);
			// A new list is assigned instead of clearing this one, because the old list object has
			// just been handed to the base.
			addRemoveWithinTransaction = new TIntArrayList();
		}

		if(!removedPointsCandidates.isEmpty()){
			final int[] points = removedPointsCandidates.toArray();
			// Points are sorted so the bitmap is filled in ascending index order. The hash set
			// gives no order.
			Arrays.sort(points);
			removedPointsCandidatesBitmap = getBase().bitmapMatcher.createBitmap();
			for (int i = 0, numPoints = points.length; i < numPoints; ++i) {
				removedPointsCandidatesBitmap.set(points[i]);
			}

		}

		// The candidate bitmap is built before the parent's commit preparation runs.
		super.prepareCommit(epoch);
	}

}
