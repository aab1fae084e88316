package com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import java.util.Collection;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Generated;

/**
 * Implements {@link ITransaction} for {@link AxisDimensionVersion}.
 *
 */
public final class AxisDimensionTransaction implements ITransaction {

	private static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

	/**
	 * The base of the dimension managed by this transaction.
	 */
	private final AxisDimensionBase base;

	@Override
	public boolean isEmpty() {
		return this.base.getHierarchies().stream()
				.map(IMultiVersionAxisHierarchy::getTransaction)
				.allMatch(t -> ITransaction.isEmpty(t));
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {

		final Level logLevel = Level.FINER;
		final boolean logCommits = LOGGER.isLoggable(logLevel);

		final ForkJoinPool commitPool = AtotiPools.commonPool();
		final CompletionSync sync = new CompletionSync();

		for (final IMultiVersionAxisHierarchy hierarchy : this.base.getHierarchies()) {
			sync.addToPendingCount(1);
			final CancellableCountedRunnable<Void> task = CancellableCountedRunnable.running(
					sync,
					c -> {
						if (logCommits) {
							final HierarchyIdentifier hierarchyId = hierarchy.getHierarchyInfo().getIdentifier();
							LOGGER.log(logLevel, "Start committing epoch {0} on hierarchy {1} in cube {2}.",
									new Object[] { epoch, hierarchyId, this.base.getCubeId() });
							final long start = System.nanoTime();
							hierarchy.commit(epoch);
							final long end = System.nanoTime();
							LOGGER.log(logLevel, "End commit for epoch {0} on hierarchy {1} in cube {2}. Duration: {3} ms.",
									new Object[] { epoch, hierarchyId, this.base.getCubeId(), TimeUnit.NANOSECONDS.toMillis(end - start) });
						}
						else {
							hierarchy.commit(epoch);
						}
					});

			AtotiThreadPool.submitOrFork(commitPool, task);
		}

		sync.invoke();
	}

	@Override
	public void commit(final IEpoch epoch) {
		// Nothing to do here
	}

	@Override
	public void rollback() {
		this.base.getHierarchies().forEach(ITransactionalMultiVersion::rollback);
	}

	/**
	 * Start a single or multiple transactions for multiple hierarchies.
	 * They will be used later by {@link IAxisHierarchyTransaction} to mark
	 * positions as added, removed or modified before committing or rolling back.
	 *
	 * @param hierarchiesToFeed The hierarchies to feed data for
	 */
	public void startTransactionsForHierarchies(
			Collection<HierarchyIdentifier> hierarchiesToFeed) {
		for (final IMultiVersionAxisHierarchy hierarchy : this.base.getHierarchies()) {
			final HierarchyIdentifier hierarchyIdentifier = hierarchy.getHierarchyInfo().getIdentifier();
			if (hierarchiesToFeed.contains(hierarchyIdentifier)) {
				hierarchy.getOrCreateTransaction();
			}
		}
	}

	@Generated
	AxisDimensionBase getBase() {
		return this.base;
	}

	@Generated
	AxisDimensionTransaction(AxisDimensionBase base) {
		this.base = base;
	}
}
