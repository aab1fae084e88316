package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import lombok.Data;

/**
 * Holder of the actual retrieval result.
 */
@Data
public class RetrievalResultHolder {

	/**
	 * Shared marker object. Only identity comparison can tell it apart from a real result.
	 */
	protected static final Object EMPTY_RESULT = new Object();

	/** Result for each partitioning */
	protected final AtomicReference<IInternalAggregatesRetrievalResult>[] results;
	/**
	 * Number of usages for each measure of each retrieval result.
	 */
	protected final ConcurrentMap<IMeasureMember, AtomicInteger>[] usages;

	/**
	 * Constructor.
	 *
	 * @param partitioningSize The partition size of this holder.
	 */
	@SuppressWarnings("unchecked")
	public RetrievalResultHolder(int partitioningSize) {
		// One slot per partition, all starting out empty; a partition index must lie in
		// 0..partitioningSize-1. Generic arrays cannot be created directly, hence the unchecked
		// cast.
		this.results = (AtomicReference<IInternalAggregatesRetrievalResult>[]) IntStream.range(0, partitioningSize)
				.mapToObj(i -> new AtomicReference<IInternalAggregatesRetrievalResult>())
				.toArray(AtomicReference[]::new);
		// Per-partition usage counters keyed by measure; concurrent maps and atomic counters allow
		// updates from several threads.
		this.usages = (ConcurrentMap<IMeasureMember, AtomicInteger>[]) IntStream.range(0, partitioningSize)
				.mapToObj(i -> new ConcurrentHashMap<IMeasureMember, AtomicInteger>())
				.toArray(ConcurrentMap[]::new);
	}

	/**
	 * @param executionPlan The related query execution plan
	 * @param location       The location of the result
	 * @param measures       All needed measures
	 * @return An empty retrieval result
	 */
	public static IInternalAggregatesRetrievalResult createEmptyResult(IExecutionPlan executionPlan,
			ILocation location,
			Collection<? extends IMeasureMember> measures) {

		// A scope location is used as is; any other location is first mapped to the plan's
		// matching scope, so the empty result always carries a scope.
		return PointListRetrievalResult.createEmptyResult(
				(location instanceof IScopeLocation) ? ((IScopeLocation) location)
						: executionPlan.getMatchingScope(location),
				executionPlan.getFilter(),
				measures,
				executionPlan.spawnRetrievalResultTracker());
	}
}
