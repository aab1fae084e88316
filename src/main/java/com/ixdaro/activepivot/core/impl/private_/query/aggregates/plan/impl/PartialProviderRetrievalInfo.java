package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AggregateRetrievalInfo;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.CachedAggregatesRetrievalCreator;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * Implementation of {@link IAggregateRetrievalInfo} for retrievals performed by a partial provider.
 * <p>
 * It stores the name of the partialProvider that was used to perform a given retrieval and also the
 * execution context timings of the underlying bitmap retrievals.
 */
@EqualsAndHashCode(callSuper = true)
public class PartialProviderRetrievalInfo extends AggregateRetrievalInfo {

	/**
	 * Keep this value as long as the serialized form of the class does not change.
	 */
	private static final long serialVersionUID = 51_100L;

	/** The name of the partial provider that was (will be) used to perform this retrieval */
	protected final String partialProviderName;

	/**
	 * Map description / metrics.
	 */
	public PartialProviderRetrievalInfo(int retrId, String partialProviderName, IAggregatesRetrieval retrieval, int filterId, int[] resultSize,
										Map<TimingDescription, long[]> timingInfo) {
		super(retrId, retrieval, filterId, resultSize, timingInfo);
		this.partialProviderName = partialProviderName;
	}

	/**
	 * Timing only.
	 */
	public PartialProviderRetrievalInfo(int id, String partialProviderName, IAggregatesRetrieval retrieval, int filterId, Map<TimingDescription, long[]> timingInfo) {
		super(id, retrieval, filterId, timingInfo);
		this.partialProviderName = partialProviderName;
	}

	@Override
	public String getPartialProviderName() {
		return this.partialProviderName;
	}

	/**
	 * Create an IAggregateRetrievalInfo about the given retrieval.
	 *
	 * @param executionStartTime  the start time of the whole plan execution. Needed to compute time taken by each step.
	 */
	public static IAggregateRetrievalInfo buildRetrievalInfo(
			final IAggregatesRetrieval retrieval,
			final String partialProviderName,
			final int id,
			final int filterId,
			final long executionStartTime) {
		final IAggregatesRetrieval[] aggregateFetchers = retrieval.getExecutionPlan().getSiblings(retrieval);
		// A null sibling array means there is nothing to time, so the info holds an empty timing
		// map and no result sizes.
		if (aggregateFetchers == null) {
			final EnumMap<TimingDescription, long[]> timingDetails = new EnumMap<>(TimingDescription.class);
			// No siblings: neither timings nor result sizes are computed
			return new PartialProviderRetrievalInfo(id, partialProviderName, retrieval, filterId,
					timingDetails);
		}

		final EnumMap<TimingDescription, long[]> timingDetails = IRetrievalInfo.buildTimingDetails(aggregateFetchers, executionStartTime);
		// Only a partial retrieval has bitmap children whose execution context timings can be
		// read.
		if (retrieval instanceof PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) {
			// In the partials case and only this case, we need to extract the execution context start / elapsed for the underlying bitmap retrieval
			computeExecutionContextTimingForPartial(aggregateFetchers, timingDetails, executionStartTime);
		}
		final int[] resultSize = computeResultSizes(aggregateFetchers);

		return new PartialProviderRetrievalInfo(id, partialProviderName, retrieval, filterId, resultSize, timingDetails);
	}

	/**
	 * Basically the timingInfo expects a long[] for each key with the value for each aggregate fetcher.
	 * In the partial case, this function extracts the execution context start / elapsed for each bitmap retrieval for each aggregate fetcher.
	 * <p>
	 * An agg fetcher can be :
	 * <ol>
	 *  <li>Either a partial retrieval</li>
	 * 	<li>Or a cache retrieval</li>
	 * 	<li>Or a NoOp retrieval</li>
	 * </ol>
	 */
	protected static void computeExecutionContextTimingForPartial(IRetrieval[] aggregateFetchers, EnumMap<TimingDescription, long[]> timingInfo, long executionStartTime) {
		// With no fetchers, no execution context keys are added to the timing map.
		if (aggregateFetchers.length > 0) {
			// One slot per fetcher, matching the other per-fetcher arrays in the timing map; a
			// fetcher with no bitmap child keeps 0.
			final long[] executionContextStartTime = new long[aggregateFetchers.length];
			final long[] executionContextElapsedTime = new long[aggregateFetchers.length];

			for (int i = 0, len = aggregateFetchers.length; i < len; ++i) {
				// Every bitmap child of fetcher i writes into slot i, so with several bitmap
				// children the values stored depend on computeContextTimings.
				for (ISubTask<?> child : getChildren(aggregateFetchers[i])) {
					if(child instanceof BitmapPrimitiveAggregatesRetrieval<?> bitmap) {
						computeContextTimings(bitmap, executionStartTime, executionContextStartTime, executionContextElapsedTime, i);
					}
				}
			}
			timingInfo.put(TimingDescription.EXECUTION_CONTEXT_START, executionContextStartTime);
			timingInfo.put(TimingDescription.EXECUTION_CONTEXT_ELAPSED, executionContextElapsedTime);
		}
	}

	public static List<ISubTask<?>> getChildren(IRetrieval retrieval) {
		// A cache retrieval is unwrapped to its underlying retrieval, which can itself be a cache
		// retrieval, hence the recursive call.
		if(retrieval instanceof CacheRetrieval) {
			return getChildren(((CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval)retrieval).getUnderlyingRetrieval());
		} else if (retrieval instanceof NoOpPrimitiveAggregatesRetrieval){
			// Nothing to do
			return Collections.emptyList();
		} else {
			// cast to {@link PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval} to extract children
			return ((PartialAggregateProvider.PartialPrimitiveAggregatesRetrieval) retrieval).getChildren();
		}
	}
}
