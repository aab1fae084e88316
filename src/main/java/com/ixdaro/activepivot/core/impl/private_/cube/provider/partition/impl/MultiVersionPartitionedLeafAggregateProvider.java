/*
 * Partitioned multi-version aggregate provider for leaf aggregates. It builds versions as
 * IndexedPartitionedAggregateProviderVersion over the shared base and opens
 * LeafPartitionedAggregateProviderTransaction instances, whose expansion contexts compile query
 * filters into leaf bitmaps. Unlike the bitmap variant it registers no extra gauges or JMX
 * members, and its tree rewriting replaces the base and the latest version with the rewritten ones
 * from the context.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.function.Predicate;

/** Multi-version {@link IIndexedAggregateProvider} implementation for leaf aggregates.
 * @see IndexedPartitionedAggregateProviderBase
 * @see IndexedPartitionedAggregateProviderVersion
 * @see LeafPartitionedAggregateProviderTransaction
 */
public class MultiVersionPartitionedLeafAggregateProvider extends AMultiVersionPartitionedIndexedAggregateProvider implements
	IPivotMultiVersionTreeRewriting {

	/**
	 * Constructor.
	 *
	 * @param base base managed aggregate provider
	 * @param initialEpoch initial multi-version epoch
	 */
	public MultiVersionPartitionedLeafAggregateProvider(
			final IndexedPartitionedAggregateProviderBase base,
			final IEpoch initialEpoch) {
		super(base, initialEpoch);
	}
	/**
	 * Constructor.
	 *
	 * @param parts part types
	 * @param context aggregate provider creation context
	 */
	public MultiVersionPartitionedLeafAggregateProvider(
		AggregateProviderCreationParts parts,
		AggregateProviderCreationContext context
	) {
		// The base is created here from the creation parts and context, so no initial epoch is
		// passed to the parent.
		super(new IndexedPartitionedAggregateProviderBase(parts, context));
	}

	@Override
	protected LeafPartitionedAggregateProviderTransaction createNewTransaction(
		IEpoch currentEpoch,
		Predicate<IRecordReader> contributionFilter
	) {
		// Each new transaction works on this provider's base with the given epoch and contribution
		// filter.
		return new LeafPartitionedAggregateProviderTransaction(getBase(), currentEpoch, contributionFilter);
	}

	@Override
	protected IndexedPartitionedAggregateProviderVersion createVersion(
		IEpoch epoch,
		@Nullable IGlobalAggregateProviderTransaction transaction
	) {
		// The transaction argument is ignored; the version depends only on the epoch and the
		// current base.
		return new IndexedPartitionedAggregateProviderVersion(epoch, base);
	}

	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		// The base is rewritten before the latest version is swapped, both taken from the same
		// rewrite context.
		base = context.rewriteBase(base);
		latest = context.getRewrittenVersion(latest);
	}
}
