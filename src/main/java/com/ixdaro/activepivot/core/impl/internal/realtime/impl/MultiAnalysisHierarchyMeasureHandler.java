package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.realtime.AAsyncAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Continuous aggregates handler that expands the impacted locations along the levels of the
 * analysis hierarchies.
 *
 * @see AAsyncAggregatesContinuousHandler
 */
public final class MultiAnalysisHierarchyMeasureHandler extends AAsyncAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	/** The hierarchies. */
	private final List<? extends IHierarchy> hierarchies;

	/** The analysis hierarchies indexes. */
	private final Set<Integer> analysisHierarchyIndexes;

	/** The max impact size. */
	private static final int MAX_IMPACT_SIZE = PropertyRegistry.getInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, ABasicMeasureHandler.DEFAULT_MAX_IMPACT_SIZE);

	/**
	 * Constructor.
	 *
	 * @param pivot The pivot.
	 */
	public MultiAnalysisHierarchyMeasureHandler(final IActivePivotVersion pivot) {
		super(pivot);
		// Captured once, so hierarchies added to the pivot later are not seen by this handler.
		hierarchies = pivot.getHierarchies();
		analysisHierarchyIndexes = new HashSet<>();
		retrieveAnalysisHierarchyIndexes();
	}

	/** {@inheritDoc} */
	@Override
	public Future<IImpact> computeImpactAsync(final CountedCompleter<?> completer, final ILocation location, final IActivePivotTransactionInfo event) {
		// The transaction is expanded on the cleansed location; the original location is kept for
		// the full refresh and for re-expansion along analysis levels.
		final ComputeImpactCompleter impactCompleter =
				new ComputeImpactCompleter(
						completer,
						pivot.getContext(),
						location,
						InternalLocationUtil.cleanseLocation(location, pivot.getHierarchicalMapping(), true),
						event,
						MAX_IMPACT_SIZE);
		CancellableCountedCompleterWithChildren.addChild(completer, impactCompleter);
		impactCompleter.compute();
		return impactCompleter;
	}

	/** Retrieve the analysis hierarchies indexes. */
	private void retrieveAnalysisHierarchyIndexes() {
		// A hierarchy is added as soon as any of its levels is an analysis level; the set removes
		// repeats.
		pivot.getHierarchies().forEach(h -> h.getLevels().forEach(l -> {
			if (l.getClassificationType().isAnalysis()) {
				/* Indexes are stored as the hierarchy ordinal minus one. */
				analysisHierarchyIndexes.add(h.getOrdinal() - 1);
			}
		}));
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	@Override
	public String getType() {
		return "UPDATE_ANALYSIS_HIERARCHY";
	}

	/** Computes locations along with this handler expanded impact. */
	protected class ComputeImpactCompleter extends ContextualCancellableCountedCompleter<IImpact> {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The location. */
		protected final ILocation originalLocation;

		/** The event. */
		protected final IActivePivotTransactionInfo event;

		/** The expand location result. */
		protected final IExpandLocationsResult expansionResult;

		/** The impact. */
		protected IImpact impact;

		/** The cleansed location, within which the impacted locations along the analysis hierarchies will be looked for. */
		protected final ILocation cleansedLocation;

		/**
		 * Constructor.
		 *
		 * @param completer Completer for which {@link CountedCompleter#tryComplete()} will be called at the end of the
		 *                  asynchronous work.
		 * @param context The contexts of the execution.
		 * @param originalLocation Underlying location, as written by the user. Can be a range location.
		 * @param cleansedLocation Underlying location, without any Members or Ranges on the analysis hierarchies. It can be used
		 * as a range location.
		 * @param event The transaction event.
		 * @param maxResultSize The max result size.
		 */
		public ComputeImpactCompleter(
				final CountedCompleter<?> completer,
				final IContext context,
				final ILocation originalLocation,
				final ILocation cleansedLocation,
				final IActivePivotTransactionInfo event,
				final int maxResultSize) {
			super(completer, context);

			this.originalLocation = originalLocation;
			this.cleansedLocation = cleansedLocation;
			this.event = event;
			// Bounded by the static MAX_IMPACT_SIZE, read once when the class loads, not by a
			// per-instance setting.
			this.expansionResult = new ExpandLocationResult(maxResultSize);
		}

		/** {@inheritDoc} */
		@Override
		protected void computeSafely() throws Throwable {
			expandLocationAsync(this, this.cleansedLocation, this.event, this.expansionResult);
		}

		/** {@inheritDoc} */
		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			this.impact = createImpact(this.originalLocation, this.cleansedLocation ,this.expansionResult);
		}

		/** {@inheritDoc} */
		@Override
		protected boolean autoComplete() {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			return completeExceptionallyIfNeeded(ex, caller);
		}

		/** {@inheritDoc} */
		@Override
		public IImpact getRawResult() {
			// If the computation was interrupted we should throw the
			// appropriate exception.
			// We need to do this in order to correctly implement Future#get.
			this.interruptor.checkInterruption();
			return this.impact;
		}

		private void expandLocationAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event, IExpandLocationsResult result) {
			event.expandImpactedLocationsAsync(completer, Collections.singleton(location), result);
		}

		private IImpact createImpact(ILocation originalLocation, ILocation cleansedLocation, IExpandLocationsResult expansionResult) {
			if (expansionResult.hasOverflowed()) {
				// An overflow refreshes the original location, not the cleansed one.
				return Impact.fullRefresh(originalLocation);
			} else {
				// Create the Impact from the expansion result, i.e., its impacted and removed locations.
				final Set<ILocation> impactedLocations =
						expandAlongAnalysisLevels(cleansedLocation, expansionResult.getExpandedLocations(), originalLocation);
				final Set<ILocation> removedPointCandidates =
						expandAlongAnalysisLevels(cleansedLocation, expansionResult.getRemovedLocationsCandidates(), originalLocation);
				// Removed candidates go through the same analysis-level expansion, so both sets
				// cover the same levels.
				return new Impact(originalLocation, impactedLocations, removedPointCandidates);
			}
		}

		private Set<ILocation> expandAlongAnalysisLevels(ILocation rangeCleansedLocation, Set<ILocation> expandedLocations, ILocation location) {
			// A HashSet removes locations reached twice from different expanded locations.
			final Set<ILocation> result = new HashSet<>();
			// One iterator is built and reset for each expanded location, because the levels to
			// expand depend only on the two input locations.
			final ILocationExpandingIterator it = createExpandingIterator(rangeCleansedLocation, location);
			for (final ILocation expandedLocation : expandedLocations) {
				it.reset(expandedLocation);
				// asImmutable is used because the reader may be reused as the iterator moves on.
				it.forEachRemaining(locationReader -> result.add(locationReader.asImmutable()));
			}
			return result;
		}

		private ILocationExpandingIterator createExpandingIterator(ILocation rangeCleansedLocation, ILocation location) {
			final List<ILevelInfo> levelsToExpand = new LinkedList<>();
			final List<? extends IHierarchy> currentHierarchies = hierarchies;
			final Set<Integer> currentAnalysisHierarchyIndexes = analysisHierarchyIndexes;
			currentAnalysisHierarchyIndexes.forEach(h -> {
				// Only the levels deeper than the cleansed location but within the original one
				// are expanded; e.g. depths 1 and 3 expand levels 1 and 2.
				for (int l = rangeCleansedLocation.getLevelDepth(h); l < location.getLevelDepth(h); l++) {
					// The index is ordinal minus one, so adding one gets the hierarchy back from
					// the pivot's list.
					final ILevelInfo level = currentHierarchies.get(h + 1).getLevels().get(l);
					levelsToExpand.add(level);
				}
			});
			final IInternalHierarchicalMapping mapping = ((IInternalHierarchicalMapping) pivot.getHierarchicalMapping());
			return InternalLocationUtil.expand(location, mapping, levelsToExpand, currentHierarchies);
		}
	}
}
