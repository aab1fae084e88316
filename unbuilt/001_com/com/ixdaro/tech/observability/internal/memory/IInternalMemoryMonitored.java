package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;

import gnu.trove.set.hash.TLongHashSet;

/**
 * Interface for classes able to report on their own memory consumption.
 *
 * @see IMemoryMonitored
 */
public interface IInternalMemoryMonitored extends IMemoryMonitored {

  @Override
  default AMemoryStatistic getMemoryStatistic() {
    // Each call builds a fresh visitor, so repeated calls recompute the whole tree rather than
    // reuse a cached result.
    final TreeBuildingMemoryStatisticsVisitor visitor = new TreeBuildingMemoryStatisticsVisitor();
    this.computeStatistics(visitor);
    return visitor.result();
  }

  /**
   * Visit this memory resource with the provided visitor.
   *
   * @param visitor visitor to collect memory statistics about this resource
   */
  void computeStatistics(IMemoryGraphVisitor visitor);

  /**
   * Utility to have the visitor visit the given monitored object.
   *
   * <p>Objects that are not {@link IInternalMemoryMonitored} have their statistic adopted as a
   * whole.
   *
   * @param visitor visitor to collect memory statistics about this resource
   * @param monitored the monitored object
   */
  static void computeStatistics(IMemoryGraphVisitor visitor, IMemoryMonitored monitored) {
    // Internal resources stream their structure into the same visitor; others can only be grafted
    // as one already built subtree.
    if (monitored instanceof IInternalMemoryMonitored internallyMonitored) {
      internallyMonitored.computeStatistics(visitor);
    } else {
      visitor.adopt(
          AMemoryStatistic.checkType(
              monitored.getMemoryStatistic()));
    }
  }

  /**
   * Filter deciding which memory resources are visited.
   *
   * <p>A collector can discard a resource by returning <code>false</code>, for instance when its
   * memory is already reported elsewhere in the graph. To get a collector deduplicating blocks, see
   * {@link #deduplicateBlocks()}.
   */
  interface IMemoryCollector {

    /**
     * Gets whether this memory resource should be visited by a visitor.
     *
     * @param kind the kind of memory statistics the monitored object produces
     * @param identifier identifier of the memory resource, enabling deduplication
     * @return whether the monitored object can be visited
     */
    boolean canVisit(MemoryStatisticKind kind, long identifier);

    /**
     * Gets a memory collector that does not filter anything.
     *
     * @return a memory collector that does not filter anything
     */
    static IMemoryCollector withoutFilter() {
      // Stateless, so a single instance can be shared across collections.
      return (kind, identifier) -> true;
    }

    /**
     * Gets a memory collector that visits each block only once.
     *
     * <p>The returned instance remembers the visited blocks, so it should not be reused across
     * independent collections.
     *
     * @return an instance of this collector
     */
    static IMemoryCollector deduplicateBlocks() {
      // The set grows with each distinct block and is never cleared; it lives as long as the
      // returned collector.
      final TLongHashSet blocks = new TLongHashSet();
      // Non-block kinds always pass; a block passes only the first time its identifier is seen,
      // since add returns false on duplicates.
      return (kind, identifier) -> kind != MemoryStatisticKind.BLOCK || blocks.add(identifier);
    }
  }
}
