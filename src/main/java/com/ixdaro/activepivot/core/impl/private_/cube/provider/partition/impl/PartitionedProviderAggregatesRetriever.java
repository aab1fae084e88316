/*
 * Answers an aggregates retrieval on a partitioned provider version by querying each partition
 * inside a bounded action and merging the partial results. Each non-null partition goes to a
 * single-partition retriever chosen by the partition's concrete type, just-in-time or indexed.
 * When the execution context is partitioned, that retriever receives the matching per-partition
 * context. Non-empty results are gathered in a concurrent queue and folded into the first one
 * polled, which is returned; null means no partition produced anything.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableRecursiveBoundedAction;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.IndexedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.IndexedProviderSinglePartitionRetriever;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeSinglePartitionRetriever;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

/**
 * Retrieves aggregate values from a {@link APartitionedAggregateProviderVersion}.
 *
 */
@RequiredArgsConstructor
public class PartitionedProviderAggregatesRetriever {

	/**
	 * The version whose partitions array is read during retrieval; slots in that array may be
	 * null.
	 */
	private final APartitionedAggregateProviderVersion<?, ?> providerVersion;

	/**
	 * Retrieves aggregates.
	 *
	 * @param retrieval the {@link IScopedAggregatesRetrievalDescription}
	 * @param executionContext the {@link IAggregateProviderExecutionContext}
	 * @param trackerSupplier Supplier of {@link IRetrievalResultTracker} instances to allow for at
	 * least one {@link IRetrievalResultTracker} instance per partition
	 * @return the results
	 */
	public IInternalAggregatesRetrievalResult retrieveAggregates(
			final IScopedAggregatesRetrievalDescription retrieval,
			final IAggregateProviderExecutionContext executionContext,
			final Supplier<IRetrievalResultTracker> trackerSupplier) {
		final Queue<IInternalAggregatesRetrievalResult> results = new ConcurrentLinkedQueue<>();
		// The range covers one index per partition with a threshold of 1. execute reads only
		// parts[from], relying on each call covering a single partition.
		final BoundedAction action = new BoundedAction((providerVersion.partitions.length), 1) {

			/** {@inheritDoc} */
			@Override
			protected void execute(int from, int to) {
				final ISquashableAggregateProviderVersion[] parts = providerVersion.partitions;
				// A version with no partitions gives nothing to do and leaves the queue empty.
				if (parts.length == 0) {
					return;
				}
				final ISquashableAggregateProviderVersion partition = parts[from];
				if (partition != null) {
					// A partitioned context holds one child context per partition, indexed like
					// the partitions array, so the cast and index pick this partition's context;
					// otherwise the same context serves every partition.
					final IAggregateProviderExecutionContext retrievalContext = executionContext.isPartitioned()
							? ((IndexedPartitionedAggregateProviderVersion.IndexedPartitionedExecutionContext) executionContext).partitionContexts[from]
							: executionContext;
					final IInternalAggregatesRetrievalResult result = PartitionedProviderAggregatesRetriever.retrieveAggregates(
						partition,
						retrieval,
						retrievalContext,
						trackerSupplier);
					// Null or empty results are dropped, so the merge below only sees results with
					// data.
					if (result != null && !result.isEmpty()) {
						results.offer(result);
					}
				}
			}

		};
		// Runs the action within the pivot context; the queue is read only after invoke returns.
		new ContextualCancellableRecursiveBoundedAction(executionContext.getPivotContext(), action).invoke();

		if (results.isEmpty()) {
			return null;
		} else {
			// The first polled result becomes the accumulator and every other result is aggregated
			// into it, so merge order follows queue order rather than partition order.
			final IInternalAggregatesRetrievalResult result = results.poll();
			IInternalAggregatesRetrievalResult other;
			while ((other = results.poll()) != null) {
				result.mergePrimitiveResultsByAggregating(other);
			}
			return result;
		}
	}

	/**
	 * Retrieves aggregates from a partition.
	 *
	 * @param provider the partition
	 * @param retrieval the {@link IScopedAggregatesRetrievalDescription}
	 * @param executionContext the {@link IAggregateProviderExecutionContext}
	 * @param trackerSupplier Supplier of {@link IRetrievalResultTracker} instances to allow for at
	 * least one {@link IRetrievalResultTracker} instance per partition
	 * @return the results
	 */
	public static IInternalAggregatesRetrievalResult retrieveAggregates(
		ISquashableAggregateProviderVersion provider,
		IScopedAggregatesRetrievalDescription retrieval,
		IAggregateProviderExecutionContext executionContext,
		Supplier<IRetrievalResultTracker> trackerSupplier)
	{
		if (provider instanceof JustInTimeAggregateProviderVersion jitAggregateProviderVersion) {
			return new JustInTimeSinglePartitionRetriever(jitAggregateProviderVersion)
				.retrieveAggregates(retrieval, executionContext, trackerSupplier);
		}
		if (provider instanceof IndexedAggregateProviderVersion indexedAggregateProviderVersion) {
			return new IndexedProviderSinglePartitionRetriever(indexedAggregateProviderVersion)
				.retrieveAggregates(retrieval, executionContext, trackerSupplier);
		}
		// Any other version type is rejected, naming its class in the message.
		throw new IllegalArgumentException(provider.getClass().getSimpleName());
	}
}
