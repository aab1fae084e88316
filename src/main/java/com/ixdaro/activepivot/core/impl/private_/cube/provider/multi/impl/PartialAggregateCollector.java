package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.contribution.impl.GlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.concurrent.CountedCompleter;

/**
 * Basic implementation of {@link IPartialAggregateCollector} to a partial version of the underlying
 * partitioning.
 */
public class PartialAggregateCollector implements IPartialAggregateCollector {

	/** Underlying collector. */
	protected final IGlobalAggregateCollector delegate;
	/** Mapping from global to partial global ids. */
	protected final IInternalHierarchicalMapping mapping;

	/**
	 * Uses the hierarchical mapping of the delegate of the given {@link PartialAggregateProvider}.
	 */

	public PartialAggregateCollector(final PartialAggregateProvider partialAggregateProvider,
			final IGlobalAggregateCollector delegate) {
		this.delegate = delegate;
		// The mapping is read once at construction, so a later change of the partial provider's
		// delegate mapping is not seen by this collector.
		this.mapping = partialAggregateProvider.getDelegate().getHierarchicalMapping();
	}

	/**
	 * Parent locations cannot be stored as they are, so contributions are re-wrapped with this
	 * provider's global-to-partial mapping first.
	 */
	@Override
	public void contribute(IGlobalContributionHolder holder, final CountedCompleter<?> completer)
			throws ContributionException {
		// At this point, the location of the datapoint is from the parent.
		// We must restrict and map the location to the global to partial one, then store.

		final IGlobalContributionHolder restrictedHolder = new GlobalContributionHolder(
				this.mapping,
				holder.getMeasureDictionaries(),
				holder.getContributions(),
				holder.getDropConditionsFields(),
				holder.getPartitionId(),
				holder.getTimestamp());

		// The restricted holder keeps the measures, contributions, drop conditions, partition id
		// and timestamp of the parent holder and swaps only the hierarchical mapping.
		this.delegate.contribute(restrictedHolder, completer);
	}

	/**
	 * Aggregated contributions are forwarded with no location restriction, unlike the global
	 * contribution path above.
	 */
	@Override
	public void contribute(IAggregatedContributionHolder holder, final CountedCompleter<?> completer) {
		this.delegate.contribute(holder, completer);
	}

	@Override
	public void removeWhere(AggregateRemoveWhereHolder holder, final CountedCompleter<?> completer) {
		// Removal, truncation and emptiness checks go straight to the delegate without any
		// mapping.
		this.delegate.removeWhere(holder, completer);
	}

	@Override
	public void truncate(final CountedCompleter<?> completer) {
		this.delegate.truncate(completer);
	}

	@Override
	public boolean isEmpty() {
		return this.delegate.isEmpty();
	}
}
