package com.ixdaro.activepivot.core.impl.internal.transaction.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.ExpandLocationResult;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IResettingEvent;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

import lombok.Getter;

/**
 * Implementation of {@link IActivePivotTransactionInfo}.
 */
public class ActivePivotTransactionInfo
    implements IActivePivotTransactionInfo, IResettingEvent {
  /**
   * Current pivot, after the transaction.
   */
  protected transient final IMultiVersionActivePivot mvPivot;

  /**
   * Current epoch.
   */
  @Getter
  protected final IEpoch epoch;

  /**
   * Properties of the transaction, as passed by the user.
   */
  protected final Properties properties;

  /**
   * Number of facts added by the store.
   */
  protected final long nbAddedFacts;

  /**
   * Number of facts removed from the store.
   */
  protected final long nbRemovedFacts;

  /**
   * Underlying active pivot transaction.
   */
  protected transient IAggregateProviderHolderTransaction providerHolderTransaction;

  /**
   * Current level members creation / enrichment induced by the active pivot transaction.
   */
  protected Map<IHierarchy, List<? extends IMember>> newMembers = Collections.emptyMap();

  /**
   * Current level members deletion induced by the active pivot transaction.
   */
  protected Map<IHierarchy, List<? extends IMember>> removedMembers = Collections.emptyMap();
  /**
   * Active pivot version for current epoch.
   */
  protected transient ActivePivotVersion pivotVersion;

  /**
   * Current head information.
   */
  protected transient Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

  /**
   * Active pivot version for the previous epoch.
   */
  @Getter
  protected transient IActivePivotVersion previousPivotVersion;

  /**
   * Version used as the reference before any shadow versions; held only for callers through the
   * getter.
   */
  @Getter
  protected transient IActivePivotVersion previousNonShadowVersion;
  /**
   * One range view per pivot hierarchy, spanning the previous and the current epoch; filled only
   * by setHeads.
   */
  protected transient List<? extends IHierarchy> rangeHierarchies;

  /**
   * Flag that indicates if the schema has changed between its previous point of mv pivot.
   */
  protected final boolean schemaChanged;

  /** Flag that indicates if all data should be reset. */
  protected final boolean isReset;

  /**
   * Constructor.
   *
   * @param mvPivot the current (possibly uninitialized) multi version pivot.
   * @param newEpoch epoch of the transaction
   * @param previousPpoint previous point of the pivot
   * @param previousNonShadowVersion previous non-shadow version of the pivot
   * @param properties properties of the transaction as passed by the user
   * @param nbAddedFacts number of fact added by the transaction
   * @param nbRemovedFacts number of fact removed by the transaction
   * @param providerHolderTransaction underlying pivot transaction
   * @param schemaChanged flag that indicates if something has changed in the schema at this point
   * @param isReset flag that indicates if it is a schema reset
   */
  public ActivePivotTransactionInfo(
      final IMultiVersionActivePivot mvPivot,
      final IEpoch newEpoch,
      final IActivePivotVersion previousPpoint,
      final IActivePivotVersion previousNonShadowVersion,
      final Properties properties,
      final long nbAddedFacts,
      final long nbRemovedFacts,
      final IAggregateProviderHolderTransaction providerHolderTransaction,
      final boolean schemaChanged,
      final boolean isReset) {
    // pivotVersion, heads and rangeHierarchies stay null until setHeads is called, so the methods
    // that read them need setHeads first.
    this.mvPivot = mvPivot;
    this.epoch = newEpoch;
    this.previousPivotVersion = previousPpoint;
    this.previousNonShadowVersion = previousNonShadowVersion;
    this.properties = properties;
    this.nbAddedFacts = nbAddedFacts;
    this.nbRemovedFacts = nbRemovedFacts;
    this.providerHolderTransaction = providerHolderTransaction;
    this.schemaChanged = schemaChanged;
    this.isReset = isReset;
  }

  @Override
  public IInternalActivePivotVersion getActivePivotVersion() {
    return this.pivotVersion;
  }

  @Override
  public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
    return this.heads;
  }

  /**
   * Set the heads refs that were updated by the transaction.
   *
   * @param branch the branch updated by the transaction, must not be {@code null}
   * @param heads the updated heads
   */
  @Override
  public void setHeads(
      final String branch, final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    if (null == branch) {
      throw new IllegalArgumentException("branch cannot be null");
    }
    // The branch must be present in heads, otherwise the get returns null and the call fails.
    this.pivotVersion = (ActivePivotVersion) heads.get(branch).getVersion();
    assert null != this.pivotVersion : branch + " " + heads;
    // The version found under the branch must belong to this transaction's epoch.
    assert this.pivotVersion.getEpoch() == this.getEpoch()
        : this.pivotVersion.getEpoch() + " " + this.getEpoch() + " " + branch;
    // Set the event to be unmodifiable
    this.heads = Collections.unmodifiableMap(heads);

    // The range runs from the previous version's epoch to this transaction's epoch, which is what
    // the impact expansion later compares.
    final long prevEpoch = this.previousPivotVersion.getEpochId();
    final long currEpoch = this.pivotVersion.getEpochId();
    final List<? extends IMultiVersionHierarchy> mvHierarchies = this.mvPivot.getHierarchies();
    final int numHierarchies = mvHierarchies.size();
    final List<IHierarchy> newRangeHierarchies = new ArrayList<>(numHierarchies);
    for (final IMultiVersionHierarchy mvHierarchy : mvHierarchies) {
      // Range hierarchies follow the order of the pivot's hierarchies, one entry per hierarchy.
      newRangeHierarchies.add(mvHierarchy.getRange(prevEpoch, currEpoch));
    }
    this.rangeHierarchies = newRangeHierarchies;
  }

  @Override
  public String toString() {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(this.getEpoch().getTimestamp());
    final StringBuilder builder = new StringBuilder();
    builder.append("ActivePivotTransactionInfo [epoch=").append(this.getEpoch().getId());
    builder.append(", commitTime=").append(calendar.getTime());
    builder.append(", id=").append(this.getId());
    builder.append(']');
    return builder.toString();
  }

  /** @return the epoch id of the transaction. */
  @Override
  public long getId() {
    // The id is the id of the epoch given to the constructor, which the version set by setHeads shares.
    return this.epoch.getId();
  }

  @Override
  public Properties getProperties() {
    return this.properties;
  }

  @Override
  public long getNbAddedFacts() {
    return this.nbAddedFacts;
  }

  @Override
  public long getNbRemovedFacts() {
    return this.nbRemovedFacts;
  }

  @Override
  public void expandImpactedLocationsAsync(
      final CountedCompleter<?> completer,
      final Collection<ILocation> locations,
      final IExpandLocationsResult result) {
    final ExpandLocationTask task =
        new ExpandLocationTask(completer, this.pivotVersion.getContext(), locations, result);
    // The task is registered as a child before it runs, so the parent completer waits for it.
    CancellableCountedCompleterWithChildren.addChild(completer, task);
    // Computed in the calling thread rather than forked.
    task.compute();
  }

  /**
   * Task to asynchronously compute the impact of a transaction on locations.
   */
  protected class ExpandLocationTask extends ContextualCancellableCountedCompleter<Void> {

    private static final long serialVersionUID = 60_113L;

    /**
     * Locations expected to be impacted.
     */
    protected final Collection<ILocation> locations;

    /**
     * Results object to fill.
     */
    protected final IExpandLocationsResult result;

    /**
     * Constructor.
     *
     * @param completer completer
     * @param contextToSet context to set before the computation
     * @param locations locations
     * @param result result
     */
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
      // First check analysis hierarchies to avoid costly calls later.
      computeImpactsOnAnalysisHierarchies(
          ActivePivotTransactionInfo.this.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
          ActivePivotTransactionInfo.this.getHierarchiesWithNewMember(),
          ActivePivotTransactionInfo.this.previousPivotVersion.getHierarchicalMapping(),
          ActivePivotTransactionInfo.this.getHierarchiesWithRemovedMember(),
          this.result);
      // Once overflowed the impact is already full, so the costly expansion by the provider
      // transaction is skipped.
      if (!this.result.hasOverflowed()) {
        // Trigger the computation of the impact on other hierarchies by the underlying transactions.
        ActivePivotTransactionInfo.this.providerHolderTransaction.expandLocationsAsync(
            this,
            Collections.singletonList(ActivePivotTransactionInfo.this.providerHolderTransaction),
            ActivePivotTransactionInfo.this.rangeHierarchies,
            ActivePivotTransactionInfo.this.pivotVersion.getHierarchies(),
            ActivePivotTransactionInfo.this.pivotVersion.getEpochId(),
            ActivePivotTransactionInfo.this.previousPivotVersion.getHierarchies(),
            ActivePivotTransactionInfo.this.previousPivotVersion.getEpochId(),
            this.locations,
            true,
            this.result);
      }
    }
  }

  @Override
  public Set<ILocation> computeAddedObjectsImpact(final Collection<ILocation> locations)
      throws ActivePivotTransactionException {
    // Only the current version and new members are used; the previous-version arguments are null
    // and -1 so that side is ignored.
    final IExpandLocationsResult result = new ExpandLocationResult();
    // First check analysis hierarchies to avoid costly calls later.
    computeImpactsOnAnalysisHierarchies(
        this.pivotVersion.getAggregateProviderHolder().getHierarchicalMapping(),
        getHierarchiesWithNewMember(),
        result);
    if (!result.hasOverflowed()) {
      // Trigger the computation of the impact on other hierarchies by the underlying transactions.
      final CompletionSync completer = new CompletionSync();
      // Trigger an expansion asynchronously, joined by the completer.
      this.providerHolderTransaction.expandLocationsAsync(
          completer,
          Collections.singletonList(this.providerHolderTransaction),
          this.pivotVersion.getHierarchies(),
          this.pivotVersion.getHierarchies(),
          this.pivotVersion.getEpochId(),
          null,
          -1L,
          locations,
          false,
          result);
      // Blocks until the asynchronous expansion has finished, making this method synchronous.
      completer.invoke();
    }
    // On overflow the passed locations are returned as a new set that stands for a full impact.
    return result.hasOverflowed() ? fullImpact(locations) : result.getExpandedLocations();
  }

  @Override
  public Set<ILocation> computeRemovedObjectsImpact(final Collection<ILocation> locations)
      throws ActivePivotTransactionException {
    // Mirror of the added case: only the previous version and removed members are used, and the
    // current-version arguments are null and -1.
    final IExpandLocationsResult result = new ExpandLocationResult();
    // First check analysis hierarchies to avoid costly calls later.
    computeImpactsOnAnalysisHierarchies(
        this.previousPivotVersion.getHierarchicalMapping(),
        getHierarchiesWithRemovedMember(),
        result);
    if (!result.hasOverflowed()) {
      // Trigger the computation of the impact on other hierarchies by the underlying transactions.
      final CompletionSync completer = new CompletionSync();
      // Trigger an expansion asynchronously, joined by the completer.
      this.providerHolderTransaction.expandLocationsAsync(
          completer,
          Collections.singletonList(this.providerHolderTransaction),
          this.previousPivotVersion.getHierarchies(),
          null,
          -1L,
          this.previousPivotVersion.getHierarchies(),
          this.previousPivotVersion.getEpochId(),
          locations,
          false,
          result);
      completer.invoke();
    }
    return result.hasOverflowed() ? fullImpact(locations) : result.getExpandedLocations();
  }

  /**
   * Whenever added or removed members are found on analysis hierarchies, the impact on this
   * hierarchy is unpredictable and the impact is full on all possible, virtually existing locations
   * on this hierarchy. It is therefore impossible to predict what locations actually exist, and the
   * impact is full. In that case, we mark overflow on this hierarchy.
   *
   * @param mapping hierarchical mapping to check against
   * @param hierarchiesWithNewMember added members hierarchies indices
   * @param previousMapping hierarchical mapping to check against
   * @param hierarchiesWithRemovedMember removed members hierarchies indices
   * @param result result to be updated
   */
  protected static void computeImpactsOnAnalysisHierarchies(
      final IHierarchicalMapping mapping,
      final int[] hierarchiesWithNewMember,
      final IHierarchicalMapping previousMapping,
      final int[] hierarchiesWithRemovedMember,
      final IExpandLocationsResult result) {
    // Each check is skipped once overflow is marked, since the result is already full.
    if (!result.hasOverflowed()) {
      computeImpactsOnAnalysisHierarchies(mapping, hierarchiesWithNewMember, result);
    }
    if (!result.hasOverflowed()) {
      // Removed members are checked against the previous mapping because those hierarchies
      // describe the version before the transaction.
      computeImpactsOnAnalysisHierarchies(
          previousMapping, hierarchiesWithRemovedMember, result);
    }
  }

  /**
   * Whenever added members are found on analysis hierarchies, the impact on this hierarchy is
   * unpredictable and the impact is full on all possible, virtually existing locations on this
   * hierarchy.
   *
   * @param mapping hierarchical mapping to check against
   * @param hierIndexes hierarchies indices
   * @param result result to be updated
   */
  protected static void computeImpactsOnAnalysisHierarchies(
      final IHierarchicalMapping mapping,
      final int[] hierIndexes,
      final IExpandLocationsResult result) {
    // Check the hierarchies for analysis contents
    if (hierIndexes != null) {
      for (final int index : hierIndexes) {
        // Only the deepest level's classification decides whether the hierarchy is analysis.
        final List<? extends ILevelInfo> hierLevels = mapping.getLevels(index);
        final ILevelInfo.ClassificationType type =
            hierLevels.get(hierLevels.size() - 1).getClassificationType();
        if (type.isAnalysis()) {
          // A single analysis hierarchy is enough to make the whole impact full, so the scan stops
          // at the first one.
          result.markOverflow();
          return;
        }
      }
    }
  }

  /**
   * Returns a new "full" impact whenever a full impact is encountered on a given hierarchy.
   *
   * @param locations passed locations to compute the impact on
   * @return new locations representing a full impact
   */
  public static Set<ILocation> fullImpact(final Collection<ILocation> locations) {
    // Null or empty input gives an immutable empty set; otherwise a mutable copy of the locations.
    return locations == null || locations.isEmpty() ? Collections.<ILocation>emptySet() : new HashSet<>(locations);
  }

  @Override
  public int[] getHierarchiesWithNewMember() {
    return InternalHierarchiesUtil.extractOrdinals(this.newMembers.keySet());
  }

  @Override
  public Map<IHierarchy, List<? extends IMember>> getNewMembers() {
    return this.newMembers;
  }

  /**
   * Set the hierarchies impacted by the new members.
   *
   * @param newMembers map of the new members per hierarchy
   */
  public void setHierarchiesWithNewMember(
      final Map<IHierarchy, List<? extends IMember>> newMembers) {
    // The map is stored as given; the hierarchy ordinals are read from its keys when needed.
    this.newMembers = newMembers;
  }

  @Override
  public int[] getHierarchiesWithRemovedMember() {
    return InternalHierarchiesUtil.extractOrdinals(this.removedMembers.keySet());
  }

  @Override
  public Map<IHierarchy, List<? extends IMember>> getRemovedMembers() {
    return this.removedMembers;
  }

  /**
   * Set the hierarchies impacted by the removed members.
   *
   * @param removedMembers map of the removed members per hierarchy
   */
  public void setHierarchiesWithRemovedMember(
      final Map<IHierarchy, List<? extends IMember>> removedMembers) {
    this.removedMembers = removedMembers;
  }

  @Override
  public void setProcessingTask(final ForkJoinTask<?> task) {
    // Registers the task on the version of this epoch; setHeads must have been called first.
    this.pivotVersion.addNotificationAction(task);
  }

  @Override
  public void notifyProcessingTaskCompletion(final ForkJoinTask<?> task) {
    this.pivotVersion.notificationActionCompleted(task);
  }

  @Override
  public boolean hasSchemaChanged() {
    return this.schemaChanged;
  }

  @Override
  public boolean shouldReset() {
    // A schema change also requires a reset even when the reset flag is not set.
    return this.isReset || this.schemaChanged;
  }

}
