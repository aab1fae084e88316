package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A transformation of trees that handles the case where two leaf nodes with the same field are
 * children of the same AND node, thus being redundant. An example of this case is:
 * {@code a IN (x,y) AND a IN (y,z)} can be normalized to {@code a=y}.<br>
 * As the children are read from the leaves to the root a single visit is enough, in which for each
 * redundant field of each node the normalized condition is created.
 *
 * @param <T> Target type of the children nodes
 */
public abstract class AAndLeafNodeNormalizer<T extends ALeafNodeToEvaluate>
    extends AConditionTreeVisitor {
  /**
   * Only equality and membership tests are merged, because their operand sets can be intersected;
   * range, pattern and boolean leaves keep their own meaning.
   */
  static final Set<LeafOperation> OPERATOR_TO_NORMALIZE =
      Set.of(LeafOperation.EQUAL, LeafOperation.IN);

  protected AAndLeafNodeNormalizer() {
    // Post-order lets children be normalized before their parent, so one pass is enough and no
    // restart is needed after a replacement.
    this.transformationMode = TransformationMode.IN_ONE_VISIT;
    this.graphVisitType = GraphVisitType.FROM_LEAVES;
  }

  /**
   * Extracts the nodes of the target type from the children of the input logical node.
   *
   * @param node the logical node from which to extract the nodes
   * @param cls the class type of the target type
   * @param <N> the target type of the extracted nodes
   * @return a list with all the extracted children nodes of the target type
   */
  <N extends ALeafNodeToEvaluate> List<N> getLeafChildrenOfType(LogicalNode node, Class<N> cls) {
    // The result keeps the children's order and may be empty; nodes of other leaf types are
    // skipped.
    return node.getChildren().stream()
        .filter(cls::isInstance)
        .map(cls::cast)
        .collect(Collectors.toList());
  }

  /**
   * Computes the input {@code List<T>}, grouping its elements with the same field in the same list.
   * It must be noted that only the fields with more than one element are included in the final
   * result. e.g.:
   *
   * <pre>
   *   in: {*% field="a"%*}, {*% field="a"%*}, {*% field="b"%*}
   *   out: {*% field="a"%* -> [{- field="a" -}, {- field="a" -}]}] }
   * </pre>
   *
   * In this example given a list containing two {@code field="a"} and one {@code field="b"} nodes,
   * the field "b" is not included in the result as it is not redundant: it only contains one
   * element.
   *
   * @param constantNodes the list of leaves
   * @param operationsToFilter the set of operators for which to apply the transformation
   * @return the list of redundant leaves
   */
  Map<FieldPath, List<T>> redundantFieldsForLeafNode(
      List<T> constantNodes, Set<LeafOperation> operationsToFilter) {
    // Leaves whose operator is not in the filter are dropped before grouping, so an EQUAL and a
    // LIKE on the same field never group together.
    return constantNodes.stream()
        .filter(constantNode -> operationsToFilter.contains(constantNode.getOperator()))
        .collect(Collectors.groupingBy(ALeafNodeToEvaluate::getField))
        .entrySet()
        .stream()
        .filter(e -> e.getValue().size() > 1)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Normalizes the input list of leaf 'redundant' children. All the children with the same field
   * are merged in a single leaf and a single boolean AND is created to replace the input node.
   *
   * @param redundantChildrenByField the list of all the children with the same field
   * @param currentNode the node to normalize
   * @return the input node modified in order to remove all the leaves with the same field
   */
  ConditionNode normalizeLeafChildrenOfSameField(
      Map<FieldPath, List<T>> redundantChildrenByField, LogicalNode currentNode) {
    ConditionNode newNode =
        mergeRedundantChildrenWithAndRoot(redundantChildrenByField, currentNode);
    // Null means the subclass could merge nothing, so the visitor leaves the node unchanged.
    if (newNode == null) {
      return null;
    }
    // An AND with one child is collapsed into that child, re-parented to the old node's parent so
    // the tree stays consistent after the replacement.
    if (newNode.getChildren().size() == 1) {
      return newNode.getChildren().get(0).spawnCopy(currentNode.getParent());
    }
    return newNode;
  }

  /**
   * Merges the children of the input node in order to obtain a new boolean AND root which contains
   * no more duplicates in its children.
   *
   * @param redundantChildrenByField the field to children mapping
   * @param logicalNode the root node of which to normalize the children
   * @return the new root with the normalized children
   */
  abstract ConditionNode mergeRedundantChildrenWithAndRoot(
      Map<FieldPath, List<T>> redundantChildrenByField, LogicalNode logicalNode);

  /**
   * Merges the input particular type of leaves into one leaf of the same type.
   *
   * @param childrenWithSameField the field to children mapping of the children to be merged
   * @return the new ALeafNode which contains all the merged children
   */
  abstract ALeafNode mergeChildren(Map.Entry<FieldPath, List<T>> childrenWithSameField);
}
