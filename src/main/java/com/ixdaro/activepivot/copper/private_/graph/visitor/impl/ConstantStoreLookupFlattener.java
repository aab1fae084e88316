package com.ixdaro.activepivot.copper.private_.graph.visitor.impl;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.private_.measure.ConstantValueMeasure;
import com.ixdaro.activepivot.copper.private_.measure.StoreLookupMeasure;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.ACopperTreeRewriter;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link ACopperTreeRewriter tree rewriter} that moves the constant measures mapped to key
 * fields of a {@link StoreLookupMeasure} into its constant mapping: the lookup no longer reads
 * them as underlying measures.
 */
public class ConstantStoreLookupFlattener extends ACopperTreeRewriter {

  /**
   * Constructs a new {@link ConstantStoreLookupFlattener}.
   *
   * @param context the context in which the tree rewriting occurs
   */
  public ConstantStoreLookupFlattener(final IInternalCopperContext context) {
    super(context);
  }

  @Override
  protected CopperNode visitAndGetNewNode(final CopperNode node, final CopperTree tree) {
    final StoreLookupMeasure lookup =
        ContextUtils.getTypedMeasureOrNull(node.getMeasure(), StoreLookupMeasure.class);
    if (lookup == null) {
      return null;
    }
    final List<IInternalCopperMeasure> dependencies = lookup.getDependencies();
    // Copied so the lookup's own constant mapping is left unchanged.
    final Map<String, Object> constants = new HashMap<>(lookup.getConstantValueMapping());
    final Map<String, Integer> measureFields = new HashMap<>();
    // Every mapped index must be a valid position in the dependencies.
    lookup.getMeasureIndexMapping().forEach((field, index) -> {
      if (dependencies.get(index) instanceof ConstantValueMeasure constant) {
        constants.put(field, constant.getValue());
      } else {
        measureFields.put(field, index);
      }
    });
    // No field reads a constant measure, so there is nothing to flatten.
    if (measureFields.size() == lookup.getMeasureIndexMapping().size()) {
      return null;
    }
    // A dependency is kept if a field still reads it, or if no field reads it (a helper measure).
    final List<IInternalCopperMeasure> newDependencies = new ArrayList<>();
    final Map<Integer, Integer> newIndexes = new HashMap<>();
    // containsValue scans the mappings, so this loop grows with dependencies times mapped fields.
    for (int i = 0; i < dependencies.size(); i++) {
      final boolean mapped = lookup.getMeasureIndexMapping().containsValue(i);
      // Example: dependencies [c, m, h], mapping {k1:0, k2:1}, c constant, h unmapped. The result
      // is dependencies [m, h], newIndexes {1:0, 2:1}, fields {k2:0}, and k1 moves to the
      // constants.
      if (!mapped || measureFields.containsValue(i)) {
        newIndexes.put(i, newDependencies.size());
        newDependencies.add(dependencies.get(i));
      }
    }
    final Map<String, Integer> newMeasureFields = new HashMap<>();
    // Every index left in measureFields was kept above, so newIndexes always has it.
    measureFields.forEach((field, index) -> newMeasureFields.put(field, newIndexes.get(index)));
    return node.spawn(StoreLookupMeasure.Factory.INSTANCE.create(
        newDependencies,
        lookup.getMetadata(),
        lookup.getContinuousQueryHandlerParameters(),
        lookup.getStoreName(),
        lookup.getFieldsToRead(),
        lookup.getLevelMapping(),
        lookup.getHierarchyMapping(),
        newMeasureFields,
        constants,
        lookup.getUserDefinedOperator(),
        lookup.isCacheEnabled()));
  }
}
