package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.private_.graph.visitor.impl.CalculatedMeasureMerger;
import com.ixdaro.activepivot.copper.private_.graph.visitor.impl.ConstantStoreLookupFlattener;
import com.ixdaro.activepivot.copper.private_.graph.visitor.impl.NamedMeasureInliner;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.ACopperTreeRewriter;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.internal.tree.AUndirectedTreeVisitorWithoutContext;
import com.ixdaro.tech.core.internal.tree.UndirectedTreeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Helper class to optimize a Measure tree to a publishable Copper tree.<br>
 * In order to be published, the tree will undergo multiple transformations (while keeping the same
 * evaluation result):
 *
 * <ul>
 *   <li>All named measures will be inlined: the definition of a given named measure will be inserted
 *       in place of its references.
 *   <li>Every measure of the tree is validated.
 *   <li>Constant store lookups are flattened and calculated measures are merged.
 * </ul>
 */
public class MeasureOptimizer {

  /** The context in which this optimizer is used. */
  protected final IInternalCopperContext context;
  /** The optimized tree rooted by each measure. */
  protected final Map<IInternalCopperMeasure, CopperTree> optimizedRootByOriginalRoot =
      new HashMap<>();

  /**
   * Creates a {@link MeasureOptimizer}.
   *
   * @param context The context in which this optimizer is used.
   */
  public MeasureOptimizer(final IInternalCopperContext context) {
    this.context = context;
  }

  /**
   * Creates or retrieves a publishable {@link CopperTree} for the given root measure.
   *
   * <p>The returned {@link CopperTree} will have its root {@linkplain CopperNode node} matching with
   * a publishable {@link IInternalCopperMeasure measure}.
   *
   * @param measure The root of the tree to create.
   * @return The corresponding publishable {@link CopperTree copper tree}.
   * @see MeasureOptimizer
   */
  public CopperTree optimize(final IInternalCopperMeasure measure) {
    // The tree for a measure is built at most once per optimizer and then reused, so callers share
    // the same CopperTree instance; the map is a plain HashMap with no locking.
    return this.optimizedRootByOriginalRoot.computeIfAbsent(
        measure,
        cpd -> {
          final CopperTree tree = new CopperTree(measure);
          // Named measures are inlined before validation so that every node validated is a real
          // definition rather than a reference.
          rewriteTree(tree, () -> new NamedMeasureInliner(this.context));
          validateCopperTree(tree);
          // Flattening and merging run only after validation, on a tree already known to be valid.
          rewriteTree(tree, () -> new ConstantStoreLookupFlattener(this.context));
          rewriteTree(tree, () -> new CalculatedMeasureMerger(this.context));
          return tree;
        });
  }

  private void validateCopperTree(final CopperTree tree) {
    // Walking from the leaves validates children before the parents that depend on them.
    UndirectedTreeUtils.walkFromLeaves(
        tree,
        new AUndirectedTreeVisitorWithoutContext<CopperNode>() {
          @Override
          protected boolean visit(final CopperNode node) {
            node.getMeasure().validate(MeasureOptimizer.this.context);

            // Returning true keeps the walk going so every node is validated; a failing validation
            // stops it by throwing.
            return true;
          }
        });
  }

  public static void rewriteTree(
      final CopperTree tree, final Supplier<ACopperTreeRewriter> rewriter) {
    // Each pass gets a fresh rewriter from the supplier, and passes repeat until one reports no
    // change, so the rewriting reaches a fixed point.
    while (rewriter.get().rewrite(tree)) {
      // empty on purpose
    }
  }

  /**
   * Optimizes the tree and returns the publishable measure.
   *
   * @param measure A measure (defined by the user) to be optimized
   * @return The measure to publish (also called "optimized measure"), i.e. the one whose children
   *     have been optimized, and all named measures inlined.
   * @see MeasureOptimizer
   */
  public IInternalCopperMeasure getPublishableMeasure(final IInternalCopperMeasure measure) {
    // A cached tree is returned without calling optimize, which would otherwise build and rewrite
    // it.
    final CopperTree memoizedTree = this.optimizedRootByOriginalRoot.get(measure);
    if (null != memoizedTree) {
      return memoizedTree.getRoot().getMeasure();
    } else {
      final CopperTree optimizedTree = optimize(measure);
      return optimizedTree.getRoot().getMeasure();
    }
  }
}
