package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

/**
 * Responsible for retrieving aggregates from a single Partition for
 * Indexed Providers, on top of the Provider Version containing the Partition.
 */
@AllArgsConstructor
public class IndexedProviderSinglePartitionRetriever {

	/**
	 * The version fixes both the epoch and the hierarchical mapping used for every retrieval made
	 * through this retriever.
	 */
	private final IndexedAggregateProviderVersion<?> providerVersion;

	/**
	 * Delegates the retrieval to the provider version, on the standard form of the retrieval's location.
	 */
	public IInternalAggregatesRetrievalResult retrieveAggregates(
			final IScopedAggregatesRetrievalDescription retrieval,
			final IAggregateProviderExecutionContext executionContext,
			final Supplier<IRetrievalResultTracker> trackerSupplier) {
		// The location is turned into its standard form with this version's mapping before
		// delegating. The execution context must be an indexed one, or the cast throws
		// ClassCastException.
		return this.providerVersion
				.retrieveAggregatesWithoutAnalysisLevels(
						retrieval,
						StandardScopeLocation.createStandardFromScopeLocation(
								retrieval.getLocation(),
								this.providerVersion.getHierarchicalMapping()),
						(IIndexedAggregateProviderExecutionContext) executionContext,
						trackerSupplier);
	}
}
