package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction of an aggregate provider holder: the transactions of its fallback provider and of the
 * delegates of its partial providers. Committing it commits each of these providers, so that the new
 * version of the holder reads their new versions.
 */
public class AggregateProviderHolderTransaction implements IAggregateProviderHolderTransaction {

	/** The base of the holder. */
	protected final AggregateProviderHolderBase base;

	/** The fallback provider, then the delegates of the partial providers. */
	protected final List<IMultiVersionGlobalAggregateProvider> providers;

	/** The transaction of the fallback provider. */
	protected final IGlobalAggregateProviderTransaction fallbackTransaction;

	/** The transactions of the providers, in the order of {@link #providers}. */
	protected final List<IGlobalAggregateProviderTransaction> transactions;

	/**
	 * Opens the transactions of the providers of the holder.
	 *
	 * @param base the base of the holder
	 * @param startEpoch the epoch of the version of the holder the transaction starts from; the
	 *        transactions of the providers start from their own latest versions
	 */
	public AggregateProviderHolderTransaction(final AggregateProviderHolderBase base, final IEpoch startEpoch) {
		this.base = base;
		// Capacity is one slot for the fallback provider plus one per partial provider. The
		// fallback must be added first, because other code reads it back at index 0.
		this.providers = new ArrayList<>(1 + base.partialProviders.size());
		this.providers.add(base.fallbackProvider);
		for (final PartialAggregateProvider partialProvider : base.partialProviders.values()) {
			this.providers.add(partialProvider.getDelegate());
		}
		this.transactions = new ArrayList<>(this.providers.size());
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			// There is one transaction per provider, kept in the same order as providers. Index 0
			// is therefore always the fallback's transaction.
			this.transactions.add(provider.getOrCreateTransaction());
		}
		// This relies on the fallback provider having been added first, just above.
		this.fallbackTransaction = this.transactions.get(0);
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors() {
		// Collectors are merged in provider order. If a partial delegate reports a coordinate the
		// fallback already reported, its collector replaces the fallback's. The LinkedHashMap
		// keeps the fallback's coordinates first.
		final Map<ProviderCoordinate, IGlobalAggregateCollector> collectors = new LinkedHashMap<>();
		for (final IGlobalAggregateProviderTransaction transaction : this.transactions) {
			collectors.putAll(transaction.getAllAddCollectors());
		}
		return collectors;
	}

	@Override
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors() {
		// The merge rule is the same as for add collectors: a later provider replaces an earlier
		// one on a shared coordinate.
		final Map<ProviderCoordinate, IGlobalAggregateCollector> collectors = new LinkedHashMap<>();
		for (final IGlobalAggregateProviderTransaction transaction : this.transactions) {
			collectors.putAll(transaction.getAllRemovalCollectors());
		}
		return collectors;
	}

	@Override
	public IAggregateProviderHolderBase getBase() {
		return this.base;
	}

	/**
	 * The locations are expanded on the fallback provider, which holds every contributed point, with
	 * the transactions of the fallback providers of the given holders.
	 */
	@Override
	public void expandLocationsAsync(
			final CountedCompleter<?> countedCompleter,
			final List<? extends IAggregateProviderHolderTransaction> addPreviousUpdatesHolders,
			final List<? extends IHierarchy> addHierarchies,
			final List<? extends IHierarchy> removePreviousUpdatesHolders,
			final long newAddEpoch,
			final List<? extends IHierarchy> newHierarchyVersions,
			final long newRemoveEpoch,
			final Collection<ILocation> locationsToExpand,
			final boolean useCaseLocationsToExpand,
			final IExpandLocationsResult result) {
		final List<IGlobalAggregateProviderTransaction> fallbackTransactions =
				new ArrayList<>(addPreviousUpdatesHolders.size());
		for (final IAggregateProviderHolderTransaction holder : addPreviousUpdatesHolders) {
			// Every given holder must be an AggregateProviderHolderTransaction, or this cast
			// throws ClassCastException. Only the fallback transactions of the other holders are
			// passed on; their partial delegates take no part.
			fallbackTransactions.add(((AggregateProviderHolderTransaction) holder).fallbackTransaction);
		}
		this.fallbackTransaction.expandLocationsAsync(
				countedCompleter,
				fallbackTransactions,
				addHierarchies,
				removePreviousUpdatesHolders,
				newAddEpoch,
				newHierarchyVersions,
				newRemoveEpoch,
				locationsToExpand,
				useCaseLocationsToExpand,
				this.base.getPivotContext(),
				result);
	}

	@Override
	public boolean isEmpty() {
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			// This reads each provider's current transaction, not the list captured at
			// construction. The holder is empty only if every provider's transaction is empty.
			if (!ITransaction.isEmpty(provider.getTransaction())) {
				return false;
			}
		}
		return true;
	}

	/** Commits the providers: the new version of the holder reads their new versions. */
	@Override
	public void prepareCommit(final IEpoch epoch) {
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			// Providers are committed in list order, fallback first. If one commit throws, the
			// providers after it are left uncommitted.
			provider.commit(epoch);
		}
	}

	@Override
	public void commit(final IEpoch epoch) {
		// Nothing to do: the providers are committed in prepareCommit
	}

	@Override
	public void rollback() {
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			// Every provider is rolled back, fallback first, whatever the state of its own
			// transaction.
			provider.rollback();
		}
	}

	/** Commits the providers, each under the given completer. */
	@Override
	public void asyncPrepareCommit(final CountedCompleter<?> postAction, final IEpoch epoch) {
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			// Each provider registers its async commit on the same completer, so postAction runs
			// only after all of them complete.
			provider.asyncCommit(postAction, epoch);
		}
	}

	@Override
	public void asyncCommit(final CountedCompleter<?> postAction, final IEpoch epoch) {
		// Nothing to do: the providers are committed in asyncPrepareCommit
	}

	@Override
	public void asyncRollback(final CountedCompleter<?> postAction) {
		for (final IMultiVersionGlobalAggregateProvider provider : this.providers) {
			provider.asyncRollback(postAction);
		}
	}
}
