/*
 * Routes cube contributions to one collector per store partition, running each as a task forked
 * under the caller's completer. Partition collectors are created on first use in a concurrent map
 * and all share the same transaction. Truncation and data-change notices fan out to every
 * partition id from 0 up to the maximum the transaction's base reports. The isEmpty check is only
 * valid once all contributions have finished.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.CollectorUtils;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedRunnable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

/**
 * Aggregate collector for the JIT aggregate provider.
 *
 * <p>Each contribution is forwarded, as a forked task, to a {@link
 * JustInTimeSinglePartitionCollector} dedicated to its partition.
 */
public class JustInTimeAggregateCollector implements IGlobalAggregateCollector {

  private final JustInTimeTransaction transaction;
  /**
   * Keyed by store partition id. Entries are added on first use and never removed here.
   */
  private final ConcurrentHashMap<Integer, JustInTimeSinglePartitionCollector>
      singlePartitionCollectors = new ConcurrentHashMap<>();

  public JustInTimeAggregateCollector(final JustInTimeTransaction transaction) {
    this.transaction = transaction;
  }

  @Override
  public void contribute(final IGlobalContributionHolder holder, final CountedCompleter<?> completer)
      throws ContributionException {
    // Fact contributions, aggregated contributions and removals all take the same path and differ
    // only in the CollectorUtils action.
    doContribute(holder, holder.getPartitionId(), completer, CollectorUtils::contributeFacts);
  }

  @Override
  public void contribute(
      final IAggregatedContributionHolder holder, final CountedCompleter<?> completer) {
    doContribute(holder, holder.getPartitionId(), completer, CollectorUtils::contributeAggregates);
  }

  @Override
  public void removeWhere(
      final AggregateRemoveWhereHolder holder, final CountedCompleter<?> completer) {
    doContribute(holder, holder.getPartitionId(), completer, CollectorUtils::removeWhere);
  }

  @Override
  public void truncate(CountedCompleter<?> completer) {
    // A maximum of -1 means no partition is known, so there is nothing to truncate. With a maximum
    // of 2, tasks run for partitions 0, 1 and 2.
    final int maxPartitionId = transaction.getBase().getMaxPartitionId().get();
    if (maxPartitionId >= 0) {
      IntStream.rangeClosed(0, maxPartitionId)
          .forEach(
              partitionId ->
                  doContribute(null, partitionId, completer, CollectorUtils::truncate));
    }
  }

  @Override
  public void dataChange(CountedCompleter<?> completer) {
    final int maxPartitionId = transaction.getBase().getMaxPartitionId().get();
    if (maxPartitionId == -1) {
      // No partition known yet: notify the change once, under the -1 partition id
      doContribute(null, maxPartitionId, completer, CollectorUtils::dataChanged);
    } else {
      IntStream.rangeClosed(0, maxPartitionId)
          .forEach(
              partitionId ->
                  doContribute(null, partitionId, completer, CollectorUtils::dataChanged));
    }
  }

  private <HolderT> void doContribute(
      final HolderT holder,
      final int partitionId,
      final CountedCompleter<?> completer,
      final BiConsumer<IAggregateCollector, HolderT> contributionAction) {
    // The partition id is reported to the transaction before its collector is looked up and the
    // task is built.
    transaction.updateMaxPartitionId(partitionId);
    final var collector = getCollector(partitionId);
    final var task =
        CancellableCountedRunnable.running(
            completer, c -> contributionAction.accept(collector, holder));
    // The pending count goes up before fork so the completer counts this task as outstanding.
    // Forking first could let the task finish and count down before it was counted up.
    completer.addToPendingCount(1);
    task.fork();
  }

  private JustInTimeSinglePartitionCollector getCollector(int storePartitionId) {
    // computeIfAbsent makes concurrent contributions to the same partition share a single
    // collector.
    return singlePartitionCollectors.computeIfAbsent(
        storePartitionId, id -> new JustInTimeSinglePartitionCollector(transaction));
  }

  @Override
  public boolean isEmpty() {
    // The map size is read before and after the scan. A change means a contribution created a new
    // partition collector during the check, so the result cannot be trusted and an exception is
    // thrown.
    int oldSize = singlePartitionCollectors.size();
    boolean result =
        singlePartitionCollectors.values().stream()
            .allMatch(JustInTimeSinglePartitionCollector::isEmpty);
    int newSize = singlePartitionCollectors.size();
    if (newSize != oldSize) {
      throw new IllegalStateException(
          "isEmpty() must not be called until all contributions are done");
    }
    return result;
  }

  /**
   * Package-private. It returns the live map itself, so changes made through it affect this
   * collector.
   */
  Map<Integer, JustInTimeSinglePartitionCollector> getSinglePartitionCollectors() {
    return singlePartitionCollectors;
  }
}
