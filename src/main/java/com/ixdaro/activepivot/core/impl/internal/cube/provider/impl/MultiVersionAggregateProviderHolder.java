/*
 * Keeps multi-version snapshots of a fallback aggregate provider together with its partial
 * aggregate providers, so that each holder version names one version of each of them. The shared
 * base owns the providers; versions and transactions are built on it, and the holder's epochs
 * start at the fallback provider's latest epoch. Rebuild forks one cancellable task per
 * rebuildable delegate. Each task then relinks the holder's version chain, from oldest to newest,
 * onto the delegate's rebuilt chain. Stop, compress, monitoring and structure rewrite all go
 * through the same base.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl.PartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.AAsyncTransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Versions management of a fallback aggregate provider and its partial aggregate providers.
 */
public class MultiVersionAggregateProviderHolder
    extends AAsyncTransactionalMultiVersion<
        AggregateProviderHolderBase,
        IAggregateProviderHolderTransaction,
        AggregateProviderHolderVersion>
    implements IRebuildable<AggregateProviderHolderVersion>, IMultiVersionAggregateProviderHolder {

  /**
   * Constructor.
   *
   * @param creationParts the parts from which this object is built.
   * @param creationContext context given to this object
   * @param pivotContext the pivot context
   */
  public MultiVersionAggregateProviderHolder(
      final AggregateProviderCreationParts creationParts,
      final AggregateProviderCreationContext creationContext,
      final IActivePivotContext pivotContext) {
    this(new AggregateProviderHolderBase(creationParts, creationContext, pivotContext));
  }

  /**
   * Constructor.
   *
   * @param base the owned {@link AggregateProviderHolderBase}
   */
  public MultiVersionAggregateProviderHolder(final AggregateProviderHolderBase base) {
    // The first version takes the epoch of the fallback provider's most recent version, so the
    // holder's chain and the fallback chain start on the same epoch; rebuild later walks both
    // chains side by side and relies on this.
    super(base, base.fallbackProvider.getMostRecentVersion().getEpoch());
  }

  @Override
  protected IAggregateProviderHolderTransaction createNewTransaction() {
    // Each new transaction starts from the epoch of the holder's latest version.
    final IEpoch currentEpoch = getMostRecentVersion().getEpoch();
    return new AggregateProviderHolderTransaction(this.base, currentEpoch);
  }

  @Override
  protected AggregateProviderHolderVersion createVersion(
      IEpoch epoch, @Nullable IAggregateProviderHolderTransaction transaction) {
    // The transaction is ignored: a version only records its epoch and the shared base, and it
    // gets its provider references from there.
    return new AggregateProviderHolderVersion(epoch, this.base);
  }

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // Compression is handed to the base, which owns the underlying providers.
    return this.base.compress(destroyOnly);
  }

  /**
   * Rebuilds the rebuildable sub aggregate providers by forking a rebuild task for each of them.
   *
   * @param oldestCompleter the parent task of the forked rebuild tasks
   * @return null as no version is rebuilt here
   */
  @Override
  public AggregateProviderHolderVersion rebuild(CountedCompleter<?> oldestCompleter) {

    final AggregateProviderHolderBase base = this.base;
    // The delegates' rebuilt chains are linked starting from this oldest holder version.
    final AggregateProviderHolderVersion oldestVersion = (AggregateProviderHolderVersion) base.getOldestVersion();

    // WARNING here we assume that the delegates will rebuild & destroy their versions in the same
    // epoch order.

    // rebuild fallback provider
    if (base.fallbackProvider instanceof IRebuildable) {
      @SuppressWarnings("unchecked")
      final IRebuildable<? extends ISquashableGlobalAggregateProviderVersion> fallbackProvider =
          (IRebuildable<? extends ISquashableGlobalAggregateProviderVersion>)
              base.fallbackProvider;
      // Forks a task and returns at once; the rebuild itself runs asynchronously under the given
      // completer.
      rebuildFallbackProvider(oldestCompleter, fallbackProvider, oldestVersion);
    }

    // rebuild partial providers
    for (PartialAggregateProvider partialProviderKey : base.partialProviders.values()) {
      // Partial providers whose delegate is not rebuildable are skipped, so their versions keep
      // their existing references.
      if (partialProviderKey.getDelegate() instanceof IRebuildable) {
        @SuppressWarnings("unchecked")
        final IRebuildable<? extends ISquashableGlobalAggregateProviderVersion>
            partialProviderValue =
                (IRebuildable<? extends ISquashableGlobalAggregateProviderVersion>)
                    partialProviderKey.getDelegate();
        rebuildPartialProvider(
            oldestCompleter, partialProviderKey, partialProviderValue, oldestVersion);
      }
    }

    // The holder's own versions are not replaced; only their references to the delegates change,
    // inside the forked tasks.
    return null;
  }

  private static void rebuildFallbackProvider(
      final CountedCompleter<?> parentTask,
      final IRebuildable<? extends ISquashableGlobalAggregateProviderVersion> fallbackProvider,
      final AggregateProviderHolderVersion oldestVersion) {
    // The pending count is raised before the fork, so the parent cannot complete before this child
    // task has finished.
    parentTask.addToPendingCount(1);
    final CancellableCountedCompleter<?> rebuildAction =
        new CancellableCountedCompleter<Void>(parentTask) {
          @Override
          protected void computeSafely() {
            // A null result means the fallback provider produced no new chain, and the holder
            // versions are left unchanged.
            final ISquashableGlobalAggregateProviderVersion newOldestV =
                fallbackProvider.rebuild(this);
            if (newOldestV != null) {
              ISquashableGlobalAggregateProviderVersion w = newOldestV;
              checkSameEpoch(oldestVersion, w);
              AggregateProviderHolderVersion v = oldestVersion;
              // Walks the two chains in step, one version of each per iteration. For example, with
              // holder versions at epochs 3→5→7 and rebuilt fallback versions at 3→5→7, each
              // holder version points to the fallback version with the same epoch.
              while (v != null) {
                v.fallbackProvider = w;
                v = v.getNext();
                w = w.getNext();
              }
            }
          }
        };
    rebuildAction.fork();
  }

  private static void rebuildPartialProvider(
      final CountedCompleter<?> completer,
      final PartialAggregateProvider partialProviderKey,
      final IRebuildable<? extends ISquashableGlobalAggregateProviderVersion> partialProviderValue,
      final AggregateProviderHolderVersion oldestVersion) {
    completer.addToPendingCount(1);
    final CancellableCountedCompleter<?> rebuildAction =
        new CancellableCountedCompleter<Void>(completer) {
          @Override
          protected void computeSafely() {
            final ISquashableGlobalAggregateProviderVersion newOldestV =
                partialProviderValue.rebuild(completer);
            if (newOldestV != null) {
              ISquashableGlobalAggregateProviderVersion w = newOldestV;
              checkSameEpoch(oldestVersion, w);
              AggregateProviderHolderVersion v = oldestVersion;
              while (v != null) {
                // Replaces the map entry for this partial provider key in each holder version; the
                // other keys in the map are not touched.
                v.partialProviders.put(partialProviderKey, w);
                v = v.getNext();
                w = w.getNext();
              }
            }
          }
        };
    rebuildAction.fork();
  }

  /**
   * Runs its checks only when assertions are enabled. Both chains must have the same length, and
   * the versions at each position must have equal epoch ids. It returns true so that it can be
   * called as a plain statement.
   */
  private static boolean checkSameEpoch(
      ISquashableAggregateProviderHolderVersion a, ISquashableGlobalAggregateProviderVersion b) {
    ISquashableAggregateProviderHolderVersion currentA = a;
    ISquashableGlobalAggregateProviderVersion currentB = b;
    while (currentA != null) {
      assert currentB != null && currentA.getEpochId() == currentB.getEpochId()
          : currentA + " " + currentB;
      currentA = currentA.getNext();
      currentB = currentB.getNext();
    }
    // After the holder chain ends, the delegate chain must also be exhausted; a longer delegate
    // chain fails here.
    assert currentB == null;
    return true;
  }

  @Override
  public void stop() {
    stopAggregateProviders();
  }

  private void stopAggregateProviders() {
    // The fallback provider is stopped first, then each partial provider's delegate.
    this.base.fallbackProvider.stop();
    base.partialProviders.values().forEach(v -> v.getDelegate().stop());
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Collections.emptyList();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return Collections.emptyList();
  }

  @Override
  public IStatistics getStatistics() {
    return null;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    // A LinkedHashMap keeps the fallback provider first, followed by the partial providers in
    // iteration order; partials with the same name overwrite one another.
    final Map<String, IMonitoredComponent> allChildren = new LinkedHashMap<>();
    allChildren.put("Underlying provider", this.base.fallbackProvider);
    base.partialProviders.values().forEach(p -> allChildren.put(p.getName(), p));
    return allChildren;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // Only the most recent version is measured.
    return getMostRecentVersion().getMemoryStatistic(blockIdsCollector);
  }

  public IActivePivotContext getContext() {
    return this.getBase().getPivotContext();
  }

  @Override
  public void rewriteMultiVersion(final IPivotMultiVersionRewriteContext context) {
    // The partial provider delegates are rewritten before the base is replaced and before the
    // latest version is remapped.
    this.base.rewritePartialProviderDelegates(context);

    final BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
    this.base =
        baseRewriteContext.updateBase(this.base, currentBase -> currentBase.rewriteBase(context));
    this.latest = context.getRewrittenVersion(this.latest);
  }
}
