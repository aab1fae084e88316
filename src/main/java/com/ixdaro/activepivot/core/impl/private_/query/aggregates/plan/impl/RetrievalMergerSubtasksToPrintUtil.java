package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPartialProviderRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalGraphVisitor;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

/**
 * Custom indexation for subtasks to print of retrieval mergers.
 *
 * <p>For sake of readability, for each branch:
 *
 * <ul>
 *   <li>If the branch contains no-ops:
 *       <ul>
 *         <li>Only the first one is kept
 *       </ul>
 *   <li>If two children have the same partial provider:
 *       <ul>
 *         <li>Only the first one is kept
 *       </ul>
 * </ul>
 */
class RetrievalMergerSubtasksToPrintUtil {

  /**
   * Static helpers only, so the class is never instantiated.
   */
  private RetrievalMergerSubtasksToPrintUtil() {}

  /**
   * Computes the subtask retrievals to print for an aggregates retrieval that implements both
   * merger and retrieval interfaces.
   *
   * @param merger The merger to get the subtasks retrievals to print
   * @return The collection of subtask retrievals to print
   */
  public static <M extends AAggregatesRetrieval & IRetrievalMerger>
      Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint(M merger) {
    // Order follows getSubtaskRetrievals, so the first no-op and the first child for each provider
    // set are the ones shown.
    Collection<IAggregatesRetrieval> subtaskRetrievals = merger.getSubtaskRetrievals();
    Collector collector = new Collector(merger, subtaskRetrievals.size());
    for (IAggregatesRetrieval retrieval : subtaskRetrievals) {
      collector.add(retrieval);
    }
    // If every subtask was folded away, one no-op is still shown so the branch is not printed
    // empty.
    collector.tryAddFirstMergedNoOpRetrievalIfEmpty();
    return collector.subtaskRetrievals;
  }

  private static class Collector {

    private final IRetrievalMerger merger;
    private final Collection<IAggregatesRetrieval> subtaskRetrievals;
    /**
     * Sets of provider names are compared as sets, so {a, b} and {b, a} count as duplicates.
     */
    private final Set<Set<String>> partialProviderNamesSets = new HashSet<>();

    @Nullable private IAggregatesRetrieval firstMergedNoOpRetrieval;

    public Collector(IRetrievalMerger merger, int capacity) {
      this.merger = merger;
      this.subtaskRetrievals = new ArrayList<>(capacity);
    }

    public void add(IAggregatesRetrieval retrieval) {
      final boolean toMerge;
      // Children the merger does not merge are always printed, whatever their provider set.
      if (this.merger.shouldBeMerged(retrieval)) {
        if (isNoOp(retrieval)) {
          if (this.firstMergedNoOpRetrieval == null) {
            this.firstMergedNoOpRetrieval = retrieval;
          }
          // Every merged no-op is hidden here, including the first, which is only restored when
          // nothing else is printed.
          toMerge = true;
        } else {
          final Set<String> partialProviderNames = getPartialProviderNames(retrieval);
          boolean isNew = this.partialProviderNamesSets.add(partialProviderNames);
          // A child is hidden when another merged child with the same partial providers has
          // already been printed.
          toMerge = !isNew;
        }
      } else {
        toMerge = false;
      }
      if (!toMerge) {
        this.subtaskRetrievals.add(retrieval);
      }
    }

    private static boolean isNoOp(IAggregatesRetrieval retrieval) {
      return retrieval instanceof NoOpPrimitiveAggregatesRetrieval;
    }

    /**
     * @param retrieval A retrieval
     * @return The names of the partial providers involved in this {@link IAggregatesRetrieval
     *     retrieval} tree.
     * @see IPartialProviderRetrieval#getPartialProviderName()
     */
    private static Set<String> getPartialProviderNames(IAggregatesRetrieval retrieval) {
      PartialProviderCollectingVisitor visitor = new PartialProviderCollectingVisitor();
      // Walks the whole subtree depth first, so providers reached indirectly also count.
      visitor.visitDepthFirst(visitor.createContext(), retrieval);
      return visitor.getPartialProviderNames();
    }

    public void tryAddFirstMergedNoOpRetrievalIfEmpty() {
      if (this.subtaskRetrievals.isEmpty() && this.firstMergedNoOpRetrieval != null) {
        this.subtaskRetrievals.add(this.firstMergedNoOpRetrieval);
      }
    }

    private static class PartialProviderCollectingVisitor
        implements IRetrievalGraphVisitor<IGraphVisitor.NoArgsVisitorContext<IRetrieval>> {

      /**
       * {@link Set} of the partial providers names encountered in the {@link IAggregatesRetrieval
       * retrieval} tree being visited.
       *
       * @see IPartialProviderRetrieval#getPartialProviderName()
       */
      @Getter private final Set<String> partialProviderNames = new HashSet<>();

      @Override
      public IGraphVisitor.NoArgsVisitorContext<IRetrieval> createContext(Object... args) {
        return new IGraphVisitor.NoArgsVisitorContext<>(this);
      }

      @Override
      public void visitPrimitiveRetrieval(
          IPrimitiveRetrieval retrieval, IGraphVisitor.NoArgsVisitorContext<IRetrieval> ctx) {
        visitRetrieval(retrieval, ctx);
      }

      @Override
      public void visitPostProcessedRetrieval(
          IPostProcessedRetrieval retrieval, IGraphVisitor.NoArgsVisitorContext<IRetrieval> ctx) {
        visitRetrieval(retrieval, ctx);
      }

      @Override
      public void visitDatabaseRetrieval(
          IDatabaseRetrieval retrieval, IGraphVisitor.NoArgsVisitorContext<IRetrieval> ctx) {
        // Do nothing
      }

      private void visitRetrieval(
          IAggregatesRetrieval retrieval, IGraphVisitor.NoArgsVisitorContext<IRetrieval> ctx) {
        if (retrieval instanceof IPartialProviderRetrieval partialProviderRetrieval) {
          this.partialProviderNames.add(partialProviderRetrieval.getPartialProviderName());
        }
        // Descends into subtasks whether or not this node is a partial-provider retrieval.
        ctx.visitNext(retrieval.getSubtaskRetrievals());
      }
    }
  }
}
