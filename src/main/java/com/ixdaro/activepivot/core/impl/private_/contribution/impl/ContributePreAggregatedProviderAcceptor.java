/*
 * Receives per-partition results of an aggregate query and pushes each one into every contribution
 * pipeline registered for one stream in a pivot schema transaction. Each pipeline call shares the
 * parent completer, which is completed, normally or exceptionally, when the query reports its end.
 */
package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.impl.private_.transaction.impl.ActivePivotSchemaTransaction;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.database.api.query.IPartitionedGenericResultAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

import lombok.RequiredArgsConstructor;

/**
 * Injects the result of the pre-aggregation query in the pivot store.
 *
 * @see ActivePivotSchemaTransaction
 */
@RequiredArgsConstructor
public class ContributePreAggregatedProviderAcceptor implements
		IPartitionedGenericResultAcceptor<IAggregateQueryResult> {

	/**
	 * Key into the transaction's pipeline map; it picks which pipelines receive the results.
	 */
	private final StreamingViewId streamId;

	private final ActivePivotSchemaTransaction transaction;

	private final CountedCompleter<?> parentCompleter;

	@Override
	public void onResult(int partitionId, IAggregateQueryResult result) {
		this.contributeToSelection(partitionId, result);
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void complete() {
		// tryComplete decrements the parent's pending count and completes the parent only if the
		// count was already zero; pipelines may raise that count for their own work.
		this.parentCompleter.tryComplete();
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		this.parentCompleter.completeExceptionally(ex);
	}

	/**
	 * Contributes the result to every pipeline of the stream, within the transaction.
	 *
	 * @param result input
	 * @param partitionId id of the partition
	 */
	private void contributeToSelection(int partitionId, IAggregateQueryResult result) {
		Collection<IContributionPipeline> pipelines = this.transaction.getPipelines()
				.get(this.streamId);
		// All pipelines run inside one withinTransaction call with the same partition, result,
		// timestamp and parent. A ContributionException from any pipeline stops the loop and is
		// rethrown as an unchecked IxdaRoRuntimeException.
		this.transaction.withinTransaction(() -> {
			try {
				for (IContributionPipeline pipeline : pipelines) {
					pipeline.performPreAggregatedContributions(
							partitionId,
							result,
							this.transaction.getTimestamp(),
							this.parentCompleter);
				}
			} catch (ContributionException e) {
				throw new IxdaRoRuntimeException(e);
			}
		});
	}

}
