package com.ixdaro.activepivot.core.impl.internal.realtime.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.realtime.AAsyncAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;

import java.util.Collections;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base measure handler computing the impact of a transaction by expanding the impacted locations,
 * taking into account the hierarchies handled by the {@link IAnalysisAggregationProcedure analysis
 * aggregation procedures} of the pivot.
 *
 * @see AAsyncAggregatesContinuousHandler
 */
public abstract class ABasicMeasureHandler
		extends AAsyncAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	/** The default max impacts size. */
	public static final int DEFAULT_MAX_IMPACT_SIZE = 1000;

	/**
	 * The upper bound for the number of elements allowed in an impact before considering that it
	 * overflowed, forcing a full data refresh instead.
	 * This threshold is configurable thanks to the {@link IxdaRoProperty#MAX_IMPACT_SIZE_PROPERTY}.
	 */
	protected int maxImpactSize;

	/**
	 * Constructor.
	 *
	 * @param pivot The pivot.
	 */
	protected ABasicMeasureHandler(final IActivePivotVersion pivot) {
		super(pivot);
		// Read once per instance, so a later property change affects only handlers built
		// afterwards; setMaxImpactSize overrides it per instance.
		this.maxImpactSize = PropertyRegistry.getInteger(IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY, DEFAULT_MAX_IMPACT_SIZE);
	}

	/**
	 * Sets the max impact size for this handler. This size defines the threshold from which an
	 * impact is considered overflowed and the cube is then fully refreshed.
	 * Default is 1000 elements. The value can also be set with the property
	 * {@link IxdaRoProperty#MAX_IMPACT_SIZE_PROPERTY}.
	 *
	 * @param maxImpactSize Maximum size for an impact.
	 * @see #getMaxImpactSize()
	 */
	public void setMaxImpactSize(final Integer maxImpactSize) {
		// Auto-unboxing throws NullPointerException if null is passed.
		this.maxImpactSize = maxImpactSize;
	}

	/**
	 * Returns the maximum size permitted for an impact. When this size is reached the impact is
	 * considered overflowed and the cube is fully refreshed.
	 *
	 * @see #setMaxImpactSize(Integer)
	 */
	public int getMaxImpactSize() {
		return maxImpactSize;
	}

	@Override
	public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, IActivePivotTransactionInfo event) {
		// The completer is registered as a child before compute runs, so the parent cannot
		// complete while the impact is still being expanded.
		final ComputeImpactCompleter impactCompleter =
				new ComputeImpactCompleter(completer, pivot.getContext(), location, event);
		CancellableCountedCompleterWithChildren.addChild(completer, impactCompleter);
		impactCompleter.compute();
		return impactCompleter;
	}

	/**
	 * Asynchronously expands the locations of the given location impacted by the transaction.
	 * <p>
	 * The coordinates of the location on the analysis hierarchies handled by one of the
	 * {@link IAnalysisAggregationProcedure analysis aggregation procedures} of the pivot are replaced
	 * by {@code null} before the expansion.
	 * </p>
	 *
	 * @param completer {@code CountedCompleter} for which {@link CountedCompleter#tryComplete()}
	 *            will be called at the end of the asynchronous execution.
	 * @param location the location from which the impact will be obtained.
	 * @param event The transaction from which the impact will be obtained.
	 * @param result the result to be populated.
	 * @return true if the expansion was started, false if an unhandled analysis hierarchy is expressed
	 * deeply in the location and the expansion cannot be done.
	 */
	protected boolean expandLocationAsync(
			final CountedCompleter<?> completer,
			final ILocation location,
			final IActivePivotTransactionInfo event,
			final IExpandLocationsResult result) {
		// Starts with every analysis hierarchy expressed in the location; the loop below removes
		// the handled ones, leaving only the unhandled ones.
		final TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> analysisHierarchies =
				InternalLocationUtil.collectExpressedAnalysisHierarchies(
						location,
						pivot.getHierarchicalMapping());

		// Collect the hierarchies handled by the procedures,
		// then check whether the location is expressed deeply on the remaining analysis hierarchies
		final TIntList handledHierarchies = new TIntArrayList();
		for (final IAnalysisAggregationProcedure<?> procedure: ((IInternalActivePivotVersion) pivot).getAnalysisAggregationProcedures()) {
			for (final IHierarchy hierarchy : procedure.getHandledHierarchies()) {
				if (analysisHierarchies.remove(hierarchy.getOrdinal()) != null) {
					// Ordinals are stored minus one, the index form that createModifiedLocation
					// takes; e.g. ordinal 3 becomes index 2.
					handledHierarchies.add(hierarchy.getOrdinal() - 1);
				}
			}
		}

		// forEachValue stops and returns false at the first DEEP value, so true means no unhandled
		// hierarchy is expressed deeply, including when none remain.
		final boolean noDeepUnhandledHierarchies = analysisHierarchies
				.forEachValue(depth -> depth != InternalLocationUtil.HasAnalysisLevelCoordinatesResult.DEEP);

		if (noDeepUnhandledHierarchies) {
			// there is no other deep hierarchies to process, just use the local expansion
			if (handledHierarchies.isEmpty()) {
				// no optim, directly use the location as-is
				event.expandImpactedLocationsAsync(completer, Collections.singleton(location), result);
			} else {
				// in case handledHierarchies is not empty, create a location with null coordinates on these hierarchies
				final int[] modifiedHierarchies = handledHierarchies.toArray();
				// Each handled hierarchy gets a single null coordinate, widening the location on
				// that hierarchy before the expansion.
				final Object[][] modifiedCoordinates= new Object[modifiedHierarchies.length][];
				for (int i = 0; i < modifiedHierarchies.length; i++) {
					modifiedCoordinates[i] = new Object[] { null };
				}
				// compute an adapted location and expand it asynchronously
				final ILocation filteredLocation = LocationUtil.createModifiedLocation(
						location,
						modifiedHierarchies,
						modifiedCoordinates);

				// Expansion goes through a child completer with its own unbounded result, so only
				// its overflow flag reaches the caller's result, not its locations.
				final AggregationProcedureImpact proc = new AggregationProcedureImpact(completer, filteredLocation, result, event);
				CancellableCountedCompleterWithChildren.addChild(completer, proc);
				proc.compute();
			}
			// True only tells that the expansion was started; the result is filled asynchronously
			// and is complete only when the completer finishes.
			return true;
		} else {
			// at least one unhandled analysis hierarchy is expressed deeply
			// this case cannot be handled
			return false;
		}
	}

	/**
	 * Generates the impact from the resulting {@link IExpandLocationsResult}.
	 * @param location Underlying location, as written by the user. Can be a range location.
	 * @param event the event.
	 * @param result Result of the expansion.
	 * @param analysisHierarchySupported whether the analysis hierarchies of the location could be handled.
	 * @return an impact.
	 */
	protected abstract IImpact createImpact(
			ILocation location,
			IActivePivotTransactionInfo event,
			IExpandLocationsResult result,
			boolean analysisHierarchySupported);

	/**
	 * Generates a {@link IExpandLocationsResult}.
	 *
	 * @param location Underlying location, as written by the user. Can be a range location.
	 * @param event the event.
	 * @return an expand location result.
	 */
	protected IExpandLocationsResult createResult(
			ILocation location,
			IActivePivotTransactionInfo event) {
		// A fresh result per impact computation, bounded by the current maxImpactSize; subclasses
		// may override it to change the bound.
		return new ExpandLocationResult(maxImpactSize);
	}

	/**
	 * Completer computing the impact of an event on a location.
	 */
	protected class ComputeImpactCompleter extends ContextualCancellableCountedCompleter<IImpact> {

		/** Serial version UID. */
		private static final long serialVersionUID = 60113L;
		/** The location. */
		protected final ILocation location;
		/** The event. */
		protected final IActivePivotTransactionInfo event;
		/** The expand location result. */
		protected final IExpandLocationsResult expansionResult;
		/** The impact. */
		protected IImpact impact;
		/** Whether the analysis hierarchies of the location could be handled. */
		protected boolean analysisHierarchySupported;

		/**
		 * Constructor.
		 *
		 * @param completer Completer for which {@link CountedCompleter#tryComplete()} will be called at
		 * the end of the asynchronous work.
		 * @param context The contexts of the execution.
		 * @param location Underlying location, as written by the user. Can be a range location.
		 * @param event the event.
		 */
		public ComputeImpactCompleter(
				final CountedCompleter<?> completer,
				final IContext context,
				final ILocation location,
				final IActivePivotTransactionInfo event ) {
			super(completer, context);

			this.location = location;
			this.event = event;
			// Built in the constructor so the threshold is fixed before the asynchronous expansion
			// starts.
			this.expansionResult = createResult(location, event);
		}

		@Override
		protected void computeSafely() throws Throwable {
			// When this returns false no expansion was started, so the completer finishes with an
			// empty result and createImpact receives false.
			analysisHierarchySupported = expandLocationAsync(this, this.location, this.event, this.expansionResult);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);

			// Runs only after every child expansion has completed, so the result is final here.
			this.impact = createImpact(this.location, this.event, this.expansionResult, analysisHierarchySupported);
		}

		@Override
		protected boolean autoComplete() {
			return true;
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			return completeExceptionallyIfNeeded(ex, caller);
		}

		@Override
		public IImpact getRawResult() {
			// If the computation was interrupted we should throw the
			// appropriate exception.
			// We need to do this in order to correctly implement Future#get.
			this.interruptor.checkInterruption();
			// Null until onRegularCompletion has run.
			return this.impact;
		}
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	/**
	 * Auxiliary completer to perform the expansion of a location along an unrollable analysis hierarchy.
	 */
	protected static class AggregationProcedureImpact extends CancellableCountedCompleterWithChildren<Void> {

		/** Serial version UID. */
		private static final long serialVersionUID = 50800L;

		/** The location to expand. */
		protected final ILocation location;

		/** The result to be populated from this class. */
		protected final IExpandLocationsResult result;

		/** Internal result, whose overflow is reported to the result. */
		protected final IExpandLocationsResult internalResult;
		/** The event. */
		protected final IActivePivotTransactionInfo event;

		/**
		 * @param completer Completer for which {@link CountedCompleter#tryComplete()} will be called at
		 * the end of the asynchronous work.
		 * @param location The location to expand.
		 * @param result The result to be populated.
		 * @param event Transaction from which the impact will be obtained.
		 */
		public AggregationProcedureImpact(
				final CountedCompleter<?> completer,
				final ILocation location,
				final IExpandLocationsResult result,
				final IActivePivotTransactionInfo event) {
			super(completer);

			this.location = location;
			this.result = result;
			this.event = event;

			// Built with a threshold of zero; only its overflow flag is read back, never its
			// locations.
			this.internalResult = new ExpandLocationResult(0);
		}


		@Override
		protected void computeSafely() throws Throwable {
			// expand the location into the internal result
			event.expandImpactedLocationsAsync(this, Collections.singleton(this.location), this.internalResult);
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Only the overflow is carried over, which makes the caller's result ask for a full
			// refresh.
			if (this.internalResult.hasOverflowed()) {
				result.markOverflow();
			}
		}
	}

}
