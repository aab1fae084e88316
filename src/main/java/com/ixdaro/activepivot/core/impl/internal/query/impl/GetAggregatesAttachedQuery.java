/*
 * Runs a GetAggregates query asynchronously on one pivot version and returns a future cell set.
 * executeAsync first returns an empty cell set when the version is empty or access to the data is
 * not granted. Otherwise it narrows the requested measures to those the sub-cube grants, falls
 * back to contributors.COUNT when none remain, and builds an aggregates retriever from the
 * version. When query timing collection is on, the retrieval runs under an extra logging completer
 * attached to the caller's parent completer; otherwise it runs directly under the parent.
 */
package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.logging.impl.ATiming;
import com.ixdaro.activepivot.core.impl.private_.cellset.impl.EmptyCellSet;
import com.ixdaro.activepivot.core.impl.private_.query.impl.AdditionalMeasuresHelper;
import com.ixdaro.activepivot.core.impl.private_.query.impl.LogGaqTimingCompleter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.impl.AAsyncAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/** Attached query executing an {@link IGetAggregatesQuery}. */
public class GetAggregatesAttachedQuery
		extends AAsyncAttachedQuery<ICellSet, IGetAggregatesQuery> {

	private static final Logger logger = MessagesCore.getLogger(GetAggregatesAttachedQuery.class);

	/**
	 * Constructor.
	 *
	 * @param originatingQuery Initial query specification
	 * @param pivotVersion Pivot version on which the query is executed
	 */
	public GetAggregatesAttachedQuery(
			IGetAggregatesQuery originatingQuery, ActivePivotVersion pivotVersion) {
		// The session is set by the superclass constructor, so the pivot id can only be written
		// after super. Because of the cast, a query that is not a GetAggregatesQuery throws a
		// ClassCastException here.
		super(originatingQuery, pivotVersion);
		((GetAggregatesQuery)originatingQuery).setPivotId(this.session.getId());
	}

	@Override
	public Future<ICellSet> executeAsync(final CountedCompleter<?> parent) {
		final IGetAggregatesQuery query = getOriginatingQuery();
		// nothing to aggregate on an empty version
		if (this.session.isEmpty(true)) {
			// The empty result is wrapped directly in a future, and the parent completer is not
			// used.
			return new FutureValue<ICellSet>(EmptyCellSet.getInstance());
		}
		if (!AllFilters.isAccessGranted(this.session.getContext())) {
			// access to the data is not granted
			return new FutureValue<>(EmptyCellSet.getInstance());
		}
		final ISubCubeProperties subCubeProperties =
				ISubCubeProperties.getFromContext(this.session.getContext());
		final Set<String> additionalMeasures = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);
		// Filtering applies only when both sub-cube properties and a measure selection exist, and
		// additional measures are kept even when not granted. Example: the selection [a, b, x],
		// where x is an additional measure and only a is granted, gives [a, x], and b is logged as
		// not granted.
		Collection<String> filteredMeasures = query.getMeasureSelections();
		if (subCubeProperties != null && filteredMeasures != null) {
			filteredMeasures = new ArrayList<>();
			for (String measure : query.getMeasureSelections()) {
				if (additionalMeasures.contains(measure) || subCubeProperties.isMeasureGranted(measure)) {
					filteredMeasures.add(measure);
				} else {
					onUnknownMeasure(measure);
				}
			}
		}
		// Covers both a null selection and a selection whose every measure was denied, so the
		// retriever always receives at least one measure.
		if (filteredMeasures == null || filteredMeasures.isEmpty()) {
			filteredMeasures = Collections.singleton("contributors.COUNT");
		}
		final IActivePivotAggregatesRetriever retriever = ((IInternalActivePivotVersion)this.session)
				.createAggregatesRetriever(filteredMeasures, query.getAdditionalMeasures());

		if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
			// add child completer to aggregates retriever future
			// to collect timings from this part of query execution
			final String user = ATiming.extractUsername(this.session);
			final CancellableCountedCompleter<Void> loggingCompleter =
					new LogGaqTimingCompleter(parent, user, this.session.getEpoch().getId(), query);
			// The order matters. The retrieval is started under loggingCompleter, then
			// loggingCompleter is attached as a child of the caller's parent, and only after that
			// is tryComplete called on it.
			final Future<ICellSet> result =
					retriever.retrieveAggregatesAsync(
							loggingCompleter, query.getLocations(), filteredMeasures);
			CancellableCountedCompleterWithChildren.addChild(parent, loggingCompleter);
			// trigger the completion of the query when aggregate retriever is finished
			loggingCompleter.tryComplete();
			return result;
		} else {
			// Without timing collection, the retriever completes straight into the caller's parent
			// completer.
			return retriever.retrieveAggregatesAsync(parent, query.getLocations(), filteredMeasures);
		}
	}

	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	/**
	 * Message logging the fact that one of the query's measures is being ignored because it is not
	 * granted.
	 *
	 * @param unknownMeasureName Name of the measure that has been ignored.
	 */
	protected void onUnknownMeasure(String unknownMeasureName) {
		// The message is formatted for every denied measure, whatever the logger level, unlike the
		// deferred supplier used by the continuous variant.
		logger.warning(
				MessageUtil.formMessage(
						"Query {0} asked measure {1} which is not granted",
						getOriginatingQuery(), unknownMeasureName));
	}
}
