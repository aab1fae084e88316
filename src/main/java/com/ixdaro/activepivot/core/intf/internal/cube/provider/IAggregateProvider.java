package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Provide query/retrieval services to fetch aggregates computed in an
 * {@link IAggregateProvider}.
 *
 */
public interface IAggregateProvider {
	/**
	 * Process-wide counter shared by every provider; it starts at 1 and increments atomically, so
	 * ids stay unique across threads.
	 */
	LongSupplier ID_GENERATOR = createIdGenerator();

	/**
	 * A private static method is needed because an interface field cannot hold the AtomicLong
	 * directly.
	 */
	private static LongSupplier createIdGenerator() {
		final var counter = new AtomicLong();
		// incrementAndGet wraps to negative only after Long.MAX_VALUE calls, so in practice ids
		// are strictly increasing.
		return () -> counter.incrementAndGet();
	}

	/**
	 * @return The type (key in the registry) of the underlying
	 *         {@link IAggregateProviderHolderVersion}.
	 */
	String getType();

	/**
	 * Retrieve the {@link IInternalHierarchicalMapping hierarchical mapping}
	 * associated with the active pivot this provider is a part of. This
	 * hierarchical mapping can then be used to convert
	 * {@link IBaseLocation base locations} to
	 * {@link ILocation cube locations}.
	 *
	 * @return the hierarchical mapping for this query
	 */
	IInternalHierarchicalMapping getHierarchicalMapping();

	/**
	 * Create the {@link IAggregateProviderExecutionContext execution context}
	 * required to execute the leaves for retrieving the aggregates from this
	 * provider.
	 *
	 * @param subTask
	 *            The sequential subtask containing all iteration couples
	 *            (pivot target location + target aggregates locations) as well
	 *            as the leaves to execute.
	 * @param prefetchFilter
	 *            The prefetch filter.
	 * @param pivotContext
	 *            The pivot context.
	 * @return The execution context.
	 */
	IAggregateProviderExecutionContext createExecutionContext(final IRootSubTask subTask,
			ICubeFilter prefetchFilter,
			IActivePivotContext pivotContext);

	/**
	 * Expand the iteration results computed in an
	 * {@link IAggregateProviderBase}.
	 *
	 * @param result
	 *            The iteration results to expand.
	 * @param scopeLocation
	 *            The scope location of the expansion.
	 * @param pivotContext
	 *            The pivot context.
	 * @return The expanded iteration results
	 */
	IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult result,
			IScopeLocation scopeLocation,
			IActivePivotContext pivotContext);

}
