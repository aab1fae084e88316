/*
 * Merges, inside each AND node, the parameter leaves on one field that use the configured
 * operation and all name the same parameter into a single leaf. The operation is fixed per
 * instance, so a leaf with the other operation is never grouped by that instance. Fields whose
 * leaves name different parameters are kept as they are, since their values are not known while
 * the tree is rewritten. A null from mergeChildren or mergeRedundantChildrenWithAndRoot means the
 * node stays unchanged.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.DynamicLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * see {@link AAndLeafNodeNormalizer}. This class implements the normalisation for dynamic nodes
 * (e.g.: {@code field = :parameter}, {@code field1 IN (:parameter1,:parameter2)}).
 */
public class AndDynamicLeafNodeNormalizer
    extends AAndLeafNodeNormalizer<DynamicLeafNode> {

  private final LeafOperation normalizedOperation;

  public AndDynamicLeafNodeNormalizer(final LeafOperation normalizedOperation) {
    super();

    // Only EQUAL and IN can be merged; any other operation fails construction with
    // IllegalArgumentException.
    if (!OPERATOR_TO_NORMALIZE.contains(normalizedOperation)) {
      throw new IllegalArgumentException(
          "The input normalizedOperation " + normalizedOperation + " is not EQUAL or IN");
    }
    this.normalizedOperation = normalizedOperation;
  }

  /** {@inheritDoc} */
  @SuppressWarnings({"rawtypes"})
  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    if (node instanceof LogicalNode logicalNode) {
      if (logicalNode.getOperator() != BooleanOperator.AND) {
        return null;
      }
      final List<DynamicLeafNode> dynamicLeafChildren =
          getLeafChildrenOfType(logicalNode, DynamicLeafNode.class);
      if (dynamicLeafChildren.size() <= 1) {
        return null;
      }
      // Only leaves using normalizedOperation are grouped, so a = :p AND a IN (:p) is not merged
      // by a single instance.
      final Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField =
          redundantFieldsForLeafNode(dynamicLeafChildren, Set.of(normalizedOperation));
      if (redundantChildrenByField.isEmpty()) {
        return null;
      }
      return normalizeLeafChildrenOfSameField(redundantChildrenByField, logicalNode);
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  ALeafNode mergeChildren(Map.Entry<FieldPath, List<DynamicLeafNode>> childrenWithSameField) {
    final List<String> distinctParameters =
        childrenWithSameField.getValue().stream()
            .map(DynamicLeafNode::getParameterName)
            .distinct()
            .toList();
    // e.g. a = :p AND a = :p gives [p] and merges to a = :p, while a = :p AND a = :q gives [p, q]
    // and is left alone.
    if (distinctParameters.size() != 1) {
      // The output node is dropped as it is not possible to statically compute an intersection
      // between two parameters.
      return null;
    }

    return new DynamicLeafNode(
        normalizedOperation,
        childrenWithSameField.getKey(),
        distinctParameters.get(0),
        null);
  }

  /** {@inheritDoc} */
  @Override
  ConditionNode mergeRedundantChildrenWithAndRoot(
      Map<FieldPath, List<DynamicLeafNode>> redundantChildrenByField, LogicalNode logicalNode) {
    final List<ConditionNode> oldNodeChildren = new ArrayList<>(logicalNode.getChildren());
    final List<ConditionNode> newNodeChildren = new ArrayList<>();

    for (Map.Entry<FieldPath, List<DynamicLeafNode>> entry : redundantChildrenByField.entrySet()) {
      final ALeafNode mergedRedundantChildren = mergeChildren(entry);
      // Children of a field are removed only when its merge succeeded, so unmerged leaves stay in
      // the AND.
      if (mergedRedundantChildren != null) {
        oldNodeChildren.removeAll(entry.getValue());
        newNodeChildren.add(mergedRedundantChildren);
      }
    }

    // No field could be merged, so null keeps the original node instead of building an identical
    // AND.
    if (newNodeChildren.isEmpty()) {
      return null;
    }
    // Merged leaves come first, then the remaining children in their original order.
    newNodeChildren.addAll(oldNodeChildren);
    return new LogicalNode(logicalNode.getParent(), BooleanOperator.AND, newNodeChildren);
  }
}
