/*
 * Versions the Just In Time aggregate provider on top of a shared base that holds its measures and
 * creation parts. New versions and transactions are built from the current base alone. Compression
 * has no work to do. A structure rewrite swaps in the rewritten base and the rewritten latest
 * version. For monitoring, it offers a type attribute, a latest-epoch attribute and the latest
 * version's memory statistic.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Multi-version Just In Time aggregate provider.
 */
public class MultiVersionJustInTimeAggregateProvider
    extends
    AMultiVersionGlobalAggregateProvider<JustInTimeAggregateProviderBase, JustInTimeAggregateProviderVersion>
    implements IPivotMultiVersionTreeRewriting {

  public static final String DESCRIPTION = "Just In Time aggregate provider with adaptive partitioning";

  /** Constructor. */
  public MultiVersionJustInTimeAggregateProvider(JustInTimeAggregateProviderBase base) {
    super(base);
  }

  public MultiVersionJustInTimeAggregateProvider(
      JustInTimeAggregateProviderBase base, IEpoch initialEpoch) {
    // Starts the version chain at the given epoch; the one-argument constructor uses the
    // superclass default.
    super(base, initialEpoch);
  }

  public MultiVersionJustInTimeAggregateProvider(
      final AggregateProviderCreationParts creationParts,
      final AggregateProviderCreationContext creationContext) {
    // The base is created from the creation parts and context, and the constructor then goes
    // through the one-argument form.
    this(new JustInTimeAggregateProviderBase(creationParts, creationContext));
  }

  /** No resource to clean up. */
  @Override
  protected void doStop() {}

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // Returns an empty task set whatever destroyOnly says, so callers have nothing to run or wait
    // for.
    return TasksPerNumaNode.empty();
  }

  @Override
  protected JustInTimeAggregateProviderVersion createVersion(
      IEpoch epoch, @Nullable IGlobalAggregateProviderTransaction transaction) {
    // Each version holds only its epoch and the current base; the transaction argument is not
    // used.
    return new JustInTimeAggregateProviderVersion(epoch, this.base);
  }

  @Override
  public Collection<String> getMeasures() {
    // The measure names come straight from the base, so they change when a rewrite replaces the
    // base.
    return this.base.getMeasureNames();
  }

  @Override
  public void rewriteMultiVersion(final IPivotMultiVersionRewriteContext context) {
    // The base is replaced first and the latest version is remapped after it, so that latest
    // refers to the rewritten structure.
    base = context.rewriteBase(base);
    latest = context.getRewrittenVersion(latest);
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
      // Two monitoring properties are declared: "Type", and the latest epoch under the key
      // "LatestEpoch".
      final Property typeAttribute = new Property("Type");
      final Property latestEpoch = new Property("Epoch of latest version", "LatestEpoch");
      return List.of(typeAttribute, latestEpoch);
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return null;
  }

  @Override
  public IStatistics getStatistics() {
    return null;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    return null;
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(
      IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return getMostRecentVersion().getMemoryStatistic(blockIdsCollector);
  }

  @Override
  protected JustInTimeTransaction createNewTransaction() {
    // Unlike the holder's transactions, this one receives no starting epoch; it is built from the
    // base alone.
    return new JustInTimeTransaction(this.base);
  }
}
