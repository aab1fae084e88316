/*
 * Commits and rolls back a cube's multi-version parts, which are its dimensions and its aggregate
 * provider holder, all reached through the shared CubeBase. prepareCommit does all the work: it
 * commits every dimension through an ATransactionAction, then commits the provider holder, while
 * commit itself does nothing. rollback uses the same action type but also includes the provider
 * holder. startTransactionsForHierarchies must run before changes are made, so that only the axis
 * dimensions touched by an update open a transaction.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.AxisDimensionTransaction;
import com.ixdaro.activepivot.core.impl.internal.cube.dimension.axis.impl.MultiVersionAxisDimension;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;
import com.ixdaro.tech.concurrency.internal.impl.RecursiveBoundedAction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IMultiVersionOperations;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link ITransaction} to rule a transaction on the cube, which is a multi
 * dimension transaction and a transaction on the aggregateProviderHolder used to aggregate the values.
 */
public class CubeTransaction implements ITransaction {

	/** Class' logger. */
	private static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;
	/** The base associated to this transaction. */
	protected final CubeBase base;

	/**
	 * Public constructor.
	 *
	 * @param base The base
	 */
	public CubeTransaction(final CubeBase base) {
		super();
		this.base = base;
	}

	@Override
	public boolean isEmpty() {
		// True only when the provider holder's transaction and the transaction of every hierarchy
		// in every dimension count as empty; a cube with no hierarchies is judged on the provider
		// holder alone.
		return ITransaction.isEmpty(this.base.getAggregateProviderHolder().getTransaction()) && this.base.getDimensions().stream()
				.map(IMultiVersionDimension::getHierarchies)
				.flatMap(Collection::stream)
				.map(IMultiVersionHierarchy::getTransaction)
				.allMatch(t -> ITransaction.isEmpty(t));
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Dimensions are committed before providers, and if the dimension commit throws, the
		// providers are never committed; checked failures are wrapped in IxdaRoRuntimeException.
		try {
			this.commitHierarchies(epoch);
			this.commitProviders(epoch);
		} catch (final Exception ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	private void commitHierarchies(final IEpoch epoch) throws Exception {
		// With onlyDimensions set to true, the action targets the dimensions only, because the
		// provider holder is committed separately by commitProviders.
		final ATransactionAction commitAction = new ATransactionAction(epoch, true) {
			@Override
			protected void doExecute(final IMultiVersionOperations component, final IEpoch epoch) {
				component.commit(epoch);
			}
		};
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("Start committing epoch {0} on cube dimensions.", epoch));
		}
		// Timestamps are taken whatever the log level, but the elapsed milliseconds are logged
		// only at FINE.
		final long startDimensions = System.nanoTime();
		commitAction.execute();
		final long endDimensions = System.nanoTime();
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage(
					"Epoch {0} committed on cube dimensions in {1} ms.",
					epoch,
					TimeUnit.NANOSECONDS.toMillis(endDimensions - startDimensions)
			));
		}
	}

	private void commitProviders(final IEpoch epoch) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage("Start committing epoch {0} on aggregate providers.", epoch));
		}
		final long startAggregateProvider = System.nanoTime();
		// Runs on the calling thread after all dimensions have committed, so providers see
		// committed dimension state for this epoch.
		this.base.getAggregateProviderHolder().commit(epoch);
		final long endAggregateProviders = System.nanoTime();
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage(
					"Epoch {0} committed on aggregate providers in {1} ms.",
					epoch,
					TimeUnit.NANOSECONDS.toMillis(endAggregateProviders - startAggregateProvider)
			));
		}
	}

	@Override
	public void commit(final IEpoch epoch) {
		// Nothing to do: the commit is done in prepareCommit
	}

	@Override
	public void rollback() {
		try {
			// The epoch is null because rollback ignores it. With onlyDimensions set to false, the
			// provider holder is rolled back first, followed by every dimension.
			final ATransactionAction rollbackAction = new ATransactionAction(null, false) {
				@Override
				protected void doExecute(final IMultiVersionOperations component, final IEpoch epoch) {
					component.rollback();
				}
			};
			rollbackAction.execute();
		} catch (final Exception ex) {
			throw new IxdaRoRuntimeException(ex);
		}
	}

	/**
	 * Starts a transaction on a set of hierarchies. The hierarchies to update are identified by their
	 * identifiers, any other identifier is ignored.
	 *
	 * @param hierarchiesBeingUpdated The identifier of hierarchies to update.
	 */
	public void startTransactionsForHierarchies(
			final Collection<HierarchyIdentifier> hierarchiesBeingUpdated
	) {
		for (final IMultiVersionDimension<? extends IMultiVersionHierarchy> dimension : this.base.getDimensions()) {
			// Only axis dimensions can open a transaction here; dimensions of other kinds are
			// skipped.
			if (dimension instanceof final MultiVersionAxisDimension transactionalDimension) {
				final DimensionIdentifier dimensionIdentifier = dimension.getDimensionInfo().getIdentifier();
				// Collecting into a set removes duplicate identifiers. Identifiers naming a
				// dimension that is not in the cube match no dimension and are silently ignored.
				final Collection<HierarchyIdentifier> hierarchiesInTransaction = hierarchiesBeingUpdated.stream()
						.filter(h -> h.getDimension().equals(dimensionIdentifier))
						.collect(Collectors.toSet());
				// Skipping empty sets avoids creating a transaction on a dimension that no update
				// touches.
				if (!hierarchiesInTransaction.isEmpty()) {
					final AxisDimensionTransaction tr =
							transactionalDimension.getOrCreateTransaction();
					tr.startTransactionsForHierarchies(hierarchiesInTransaction);
				}
			}
		}
	}

	/**
	 * Wraps a list of components as an indexed range, so one operation can be applied to each
	 * component either sequentially or split across a fork-join pool.
	 */
	private abstract class ATransactionAction extends BoundedAction {

		private final IEpoch epoch;

		protected final List<IMultiVersionOperations> underlyings;

		/**
		 * @param epoch the epoch passed to each component
		 * @param onlyDimensions whether to act on the dimensions only, or also on the aggregate provider holder
		 */
		protected ATransactionAction(final IEpoch epoch, final boolean onlyDimensions) {
			this.epoch = epoch;
			final CubeBase currentBase = CubeTransaction.this.base;
			if (onlyDimensions) {
				// Each list is sized exactly: the number of dimensions, plus one when the provider
				// holder is included at index 0.
				this.underlyings = new ArrayList<>(currentBase.getDimensions().size());
				this.underlyings.addAll(currentBase.getDimensions());
			} else {
				this.underlyings = new ArrayList<IMultiVersionOperations>(currentBase.getDimensions().size() + 1);
				this.underlyings.add(currentBase.getAggregateProviderHolder());
				this.underlyings.addAll(currentBase.getDimensions());
			}
		}

		/**
		 * Executes the action.
		 *
		 * @throws Exception If an exception occurs during the execution of the action.
		 */
		public void execute() throws Exception {
			// Splitting is attempted only when already running inside a fork-join pool; otherwise
			// the work falls back to executeAll on the current thread.
			if (ForkJoinTask.inForkJoinPool()) {
				RecursiveBoundedAction.execute(this);
			} else {
				this.executeAll();
			}
		}

		@Override
		public void execute(final int from, final int to) throws Exception {
			// Covers the half-open index range [from, to); for example, from 0 to 3 processes
			// components 0, 1 and 2.
			for (int t = from; t < to; t++) {
				this.doExecute(this.underlyings.get(t), this.epoch);
			}
		}

		protected abstract void doExecute(IMultiVersionOperations component, IEpoch epoch) throws Exception;

		@Override
		public int getSize() {
			return this.underlyings.size();
		}

		@Override
		public int getThreshold() {
			// A threshold of 1 lets the work be divided down to single components.
			return 1;
		}

	}

}
