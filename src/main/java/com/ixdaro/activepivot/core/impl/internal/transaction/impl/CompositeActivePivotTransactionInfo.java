/*
 * Merges several pivot transaction infos into one and works out which cube locations their changes
 * impact. complete() must run before any impact method: it builds, per cube hierarchy, three epoch
 * ranges (added members, removed members, and a span over both) that the impact methods pass to
 * the provider holder transactions. Each impact computation first runs on the analysis
 * hierarchies; unless that overflows, it gives every provider transaction to the first one, which
 * expands the given locations. An overflowed result yields the full impact of the input locations.
 * The asynchronous variant runs as a child of the caller's completer, while the added and removed
 * variants block until expansion ends.
 */
package com.ixdaro.activepivot.core.impl.internal.transaction.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

public class CompositeActivePivotTransactionInfo
    extends ACompositeActivePivotTransactionInfo<ActivePivotTransactionInfo, IMultiVersionActivePivot> {

  /** The contributors of all the added facts among all the transactions of this composite. */
  protected List<IHierarchy> contributionHierarchies;
  /** The contributors of all the removed facts among all the transactions. */
  protected List<IHierarchy> removalHierarchies;
  /** The hierarchies needed to expand a location. */
  protected transient List<IHierarchy> rangeHierarchies;

  public CompositeActivePivotTransactionInfo(final IMultiVersionActivePivot pivot) {
    super(pivot);
  }

  /**
   * Returns all the provider holder transactions involved in this composite.
   *
   * @return the provider holder transactions.
   */
  protected List<? extends IAggregateProviderHolderTransaction> getProviderTransactions() {
    // Collect all sub transaction providers for expansion
    final List<IAggregateProviderHolderTransaction> transactions = new ArrayList<>(infos.size());
    // Only infos whose providerHolderTransaction is non-null contribute. The list keeps the order
    // of infos, so element 0 belongs to the earliest info that has one. The cast relies on every
    // info being an ActivePivotTransactionInfo.
    for (final IActivePivotTransactionInfo info : infos) {
      final IAggregateProviderHolderTransaction trans =
          ((ActivePivotTransactionInfo) info).providerHolderTransaction;
      if (trans != null) {
        transactions.add(trans);
      }
    }
    return transactions;
  }

  @Override
  public IActivePivotTransactionInfo complete() {
    final int numInfos = this.infos.size();
    // With one info, that info is returned as is, so none of the three hierarchy lists is built on
    // this composite and super.complete() is not called.
    if (numInfos == 1) {
      // Optimization
      return this.infos.get(0);
    }
    final List<? extends IMultiVersionHierarchy> mvHierarchies =
        this.mvPivot.getHierarchies();
    // The contribution range runs from the first info's epoch to the last info's epoch. For
    // example, infos at epochs 5, 6 and 7 give getRange(5, 7) for every hierarchy.
    final long oldestEpochId = this.infos.get(0).getEpoch().getId();
    final long currentEpochId = getLastInfo().getEpoch().getId();
    this.contributionHierarchies = new ArrayList<>(mvHierarchies.size());
    // Modifications since the oldest of this composite
    for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
      this.contributionHierarchies.add(
          mvHierarchies.get(h).getRange(oldestEpochId, currentEpochId));
    }

    // Removed impact computation stuff
    final long prevOldestEpochId = this.infos.get(0).previousPivotVersion.getEpochId();
    final long prevCurrentEpochId =
        getLastInfo().previousPivotVersion.getEpochId();
    this.removalHierarchies = new ArrayList<>(mvHierarchies.size());
    for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
      this.removalHierarchies.add(
          mvHierarchies.get(h).getRange(prevOldestEpochId, prevCurrentEpochId));
    }

    // Range only used in case of targeted impact analysis
    this.rangeHierarchies = new ArrayList<>(mvHierarchies.size());
    // This span starts at the first previous epoch and ends at the last current epoch, getRange(4,
    // 7) in the example above, so it covers both the removal and contribution windows. The field
    // is transient, so it is not serialized with the object.
    for (int h = 0, numHierarchies = mvHierarchies.size(); h < numHierarchies; h++) {
      this.rangeHierarchies.add(
          mvHierarchies.get(h).getRange(prevOldestEpochId, currentEpochId));
    }

    return super.complete();
  }

  @Override
  public void expandImpactedLocationsAsync(
      final CountedCompleter<?> completer,
      final Collection<ILocation> locations,
      final IExpandLocationsResult result) {
    // The task is registered as a child of the given completer before it computes, so that
    // completer cannot finish before this expansion does. compute() then runs on the calling
    // thread.
    final ExpandLocationTask task =
        new ExpandLocationTask(completer, this.mvPivot.getContext(), locations, result);
    CancellableCountedCompleterWithChildren.addChild(completer, task);
    task.compute();
  }

  /**
   * Task that computes the locations impacted by the modifications of this composite. For this it
   * dispatches this job to all providers involved in the composite, that will each look for their
   * affected locations.
   */
  protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {

    /** Serial version UID. */
    private static final long serialVersionUID = 60113L;

    /** The locations to expand. */
    protected final Collection<ILocation> locations;
    /** The result container. */
    protected final IExpandLocationsResult result;

    public ExpandLocationTask(
        final CountedCompleter<?> completer,
        final IContext contextToSet,
        final Collection<ILocation> locations,
        final IExpandLocationsResult result) {
      super(completer, contextToSet);
      this.locations = locations;
      this.result = result;
    }

    @Override
    protected void computeSafely() throws Throwable {
      // Added members are checked against the current mapping, and removed members against the
      // first info's previous mapping, because removed members exist only in the older version.
      ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
          getActivePivotVersion().getHierarchicalMapping(),
          getHierarchiesWithNewMember(),
          getFirstInfo().previousPivotVersion.getHierarchicalMapping(),
          getHierarchiesWithRemovedMember(),
          this.result);

      // Once the result has overflowed, the caller falls back to full impact, so asking the
      // providers for more locations would be wasted work.
      if (!this.result.hasOverflowed()) {
        final List<? extends IAggregateProviderHolderTransaction> providerTransactions =
            getProviderTransactions();

        if (!providerTransactions.isEmpty()) {
          // This task is passed as the completer, so it completes only after the provider's
          // asynchronous expansion. The call passes the span range, the contribution range with
          // the latest epoch, and the removal range with the first info's previous epoch.
          providerTransactions
          .get(0)
          .expandLocationsAsync(
              this,
              providerTransactions,
              CompositeActivePivotTransactionInfo.this.rangeHierarchies,
              CompositeActivePivotTransactionInfo.this.contributionHierarchies,
              getLatestEpochId(),
              CompositeActivePivotTransactionInfo.this.removalHierarchies,
              CompositeActivePivotTransactionInfo.this.getFirstInfo()
              .previousPivotVersion
              .getEpochId(),
              this.locations,
              true,
              this.result);
        }
      }
    }
  }

  @Override
  public Set<ILocation> computeAddedObjectsImpact(final Collection<ILocation> locations)
      throws ActivePivotTransactionException {
    final IExpandLocationsResult result = new ExpandLocationResult();

    // may add some limitations in results
    ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
        getActivePivotVersion().getHierarchicalMapping(), getHierarchiesWithNewMember(), result);

    if (!result.hasOverflowed()) {
      final List<? extends IAggregateProviderHolderTransaction> providerTransactions =
          getProviderTransactions();

      if (!providerTransactions.isEmpty()) {
        // The CompletionSync serves as the parent completer; its invoke() below blocks the caller
        // until the provider expansion started under it has completed.
        final CompletionSync sync = new CompletionSync();
        // For added objects, the contribution ranges serve as both the range and the
        // contributions. The removal arguments are null with epoch -1, so only new members drive
        // the expansion.
        providerTransactions
        .get(0)
        .expandLocationsAsync(
            sync,
            providerTransactions,
            this.contributionHierarchies,
            this.contributionHierarchies,
            getLatestEpochId(),
            null,
            -1,
            locations,
            false,
            result);
        // Wait for the completion of the task
        sync.invoke();
      }
    }

    // An overflow can happen in the analysis hierarchy step or during provider expansion; either
    // way the caller gets the full impact of the input locations instead of a partial set.
    return result.hasOverflowed()
        ? ActivePivotTransactionInfo.fullImpact(locations)
            : result.getExpandedLocations();
  }

  @Override
  public Set<ILocation> computeRemovedObjectsImpact(final Collection<ILocation> locations)
      throws ActivePivotTransactionException {
    final IExpandLocationsResult result = new ExpandLocationResult();

    // may add some limitations in results
    ActivePivotTransactionInfo.computeImpactsOnAnalysisHierarchies(
        getFirstInfo().previousPivotVersion.getHierarchicalMapping(),
        getHierarchiesWithRemovedMember(),
        result);

    if (!result.hasOverflowed()) {
      final List<? extends IAggregateProviderHolderTransaction> providerTransactions =
          getProviderTransactions();

      if (!providerTransactions.isEmpty()) {
        final CompletionSync sync = new CompletionSync();
        // This mirrors the added case: the removal ranges serve as both range and removals,
        // checked against the first info's previous epoch. The contribution arguments are null
        // with epoch -1.
        providerTransactions
        .get(0)
        .expandLocationsAsync(
            sync,
            providerTransactions,
            this.removalHierarchies,
            null,
            -1,
            this.removalHierarchies,
            getFirstInfo().previousPivotVersion.getEpochId(),
            locations,
            false,
            result);
        // Wait for the completion of the task
        sync.invoke();
      }
    }
    return result.hasOverflowed()
        ? ActivePivotTransactionInfo.fullImpact(locations)
            : result.getExpandedLocations();
  }
}
