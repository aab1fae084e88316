package com.ixdaro.tech.observability.internal.memory;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Streaming {@link IMemoryGraphVisitor} counterpart of {@link TreeBuildingMemoryStatisticsVisitor}:
 * accumulates the retained memory of a traversal in an on-heap/off-heap pair of {@code long}s
 * instead of materialising the entire {@link AMemoryStatistic} tree.
 *
 * <p>The totals are the running sum of every {@link #recordMemoryFootPrint(long, long)} call issued
 * by the traversal, plus the retained sizes of adopted subtrees. Components refused by the
 * collector are not counted.
 *
 * @implNote This is an internal class for Active Pivot.
 */
@RequiredArgsConstructor
public final class RetainedSizeAccumulator implements IMemoryGraphVisitor {

  /**
   * Both totals start at zero and only grow by the values passed in. A negative footprint would
   * lower them, and there is no overflow check on the long sums.
   */
  @Getter private long onHeap;
  @Getter private long offHeap;

  /**
   * Decides whether a component is counted. A shared collector would make components already seen
   * by another traversal be skipped here too.
   */
  private final IInternalMemoryMonitored.IMemoryCollector collector;

  /**
   * Builds an accumulator backed by {@link
   * IInternalMemoryMonitored.IMemoryCollector#deduplicateBlocks()}.
   */
  public RetainedSizeAccumulator() {
    this(IInternalMemoryMonitored.IMemoryCollector.deduplicateBlocks());
  }

  /**
   * Returns {@code true} iff the collector decides that the component with the identity {@code id}
   * should be visited.
   *
   * @param componentKind the kind of component identified by {@code id}
   * @param id the identity of the component
   * @return {@code true} iff the collector decides that the component should be visited.
   */
  @Override
  public boolean enterComponent(MemoryStatisticKind componentKind, long id) {
    // A refused component is not entered, so none of its footprint reaches the totals.
    return collector.canVisit(componentKind, id);
  }

  /**
   * Default components carry no identity, so there is nothing to deduplicate and the collector is
   * not consulted.
   */
  @Override
  public boolean enterDefaultComponent() {
    // Default components are always entered.
    return true;
  }

  @Override
  public void recordMemoryFootPrint(long shallowOnHeap, long shallowOffHeap) {
    // Only running sums are kept, so per-component detail is lost and the split between components
    // cannot be recovered.
    onHeap += shallowOnHeap;
    offHeap += shallowOffHeap;
  }

  @Override
  public void adopt(AMemoryStatistic subtree) {
    // The subtree's retained sizes are added as a single footprint. Its contents are not checked
    // against the collector, so shared parts already counted are counted again.
    recordMemoryFootPrint(subtree.getRetainedOnHeap(), subtree.getRetainedOffHeap());
  }

  /**
   * Returns the total retained memory accumulated so far, i.e. the sum of the on-heap and off-heap
   * totals. Convenience accessor for the common "total retained size" case; the individual split is
   * available via {@link #getOnHeap()} and {@link #getOffHeap()}.
   *
   * @return the total retained memory accumulated so far.
   */
  public long getTotalMemory() {
    // Example: 100 on heap and 40 off heap give 140.
    return onHeap + offHeap;
  }
}
