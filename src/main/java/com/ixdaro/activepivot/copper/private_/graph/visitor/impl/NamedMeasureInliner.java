package com.ixdaro.activepivot.copper.private_.graph.visitor.impl;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.private_.measure.ConstantValueMeasure;
import com.ixdaro.activepivot.copper.private_.measure.NamedMeasure;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.ACopperTreeRewriter;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

/**
 * A {@link ACopperTreeRewriter tree rewriter} that inlines {@link NamedMeasure named measures}
 * with their original measure instance, or with a {@link ConstantValueMeasure} built from the
 * cube measure description when possible.
 */
public class NamedMeasureInliner extends ACopperTreeRewriter {

  /**
   * Constructs a new {@link NamedMeasureInliner}.
   *
   * @param context the context in which the tree rewriting occurs
   */
  public NamedMeasureInliner(final IInternalCopperContext context) {
    super(context);
  }

  /**
   * Returning null means this node is left unchanged; a non-null result replaces it in the tree.
   */
  @Override
  protected CopperNode visitAndGetNewNode(final CopperNode node, final CopperTree tree) {
    final NamedMeasure directMeasure =
        ContextUtils.getTypedMeasureOrNull(node.getMeasure(), NamedMeasure.class);
    if (directMeasure == null) {
      return null;
    }
    // The registered instance wins; the cube description is consulted only when no instance was
    // published under this name.
    IInternalCopperMeasure originalMeasure = context.getMeasurePublisher()
        .getOriginalMeasureInstance(directMeasure);
    if (originalMeasure == null) {
      final String measureName = directMeasure.getName();
      final IMeasureMemberDescription cubeMeasureDescription = context.getMeasurePublisher()
          .getCubeMeasureDescription(measureName);
      if (cubeMeasureDescription != null) {
        // Only descriptions convertible to a constant yield a measure; otherwise the name stays
        // unresolved and the node is kept.
        originalMeasure = ConstantValueMeasure.tryConvert(cubeMeasureDescription).orElse(null);
      }
    }
    if (originalMeasure == null) {
      return null;
    }
    // Spawning keeps the node's place in the tree while swapping in the resolved measure.
    return node.spawn(originalMeasure);
  }
}
