package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Flatten the condition tree by pruning the tree of all its "and" or "or" chains. I.e. successive
 * "or" nodes or successive "and" nodes in the condition tree will be squashed into one node.
 */
public class LogicalNodeFlattener extends AConditionTreeVisitor {

	private static final Set<BooleanOperator> FLATTENABLE_OPERATOR = Set
			.of(BooleanOperator.AND, BooleanOperator.OR);

	public LogicalNodeFlattener() {
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		// Because the visit goes from the leaves, nested chains are already flattened below, so
		// absorbing one level per node is enough.
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			BooleanOperator operator = logicalNode.getOperator();
			if (FLATTENABLE_OPERATOR.contains(operator)) {
				return flattenIfPossible(logicalNode, operator);
			} else {
				return null;
			}
		}
		return null;
	}

	private LogicalNode flattenIfPossible(
			LogicalNode currentNode,
			BooleanOperator currentNodeOperator) {
		// Get the current node's children that have the same operator as the current node
		Set<ConditionNode> childrenWithSameOperator =
				getChildrenWithTargetOperator(currentNode, currentNodeOperator);

		// Returns null when nothing is to be merged, leaving the node unchanged.
		if (childrenWithSameOperator.isEmpty()) {
			return null;
		}

		// Add the grand children to the new nodes' children
		List<ConditionNode> newNodeChildren = childrenWithSameOperator
				.stream()
				.flatMap(childWithSameOperator -> childWithSameOperator.getChildren().stream())
				.collect(Collectors.toList());

		// Add the children that do not have the same operator as the current node
		// Remove them if they have the same operator as the current node
		newNodeChildren.addAll(currentNode.getChildren());
		// Removal uses equality, so a direct child equal to a same-operator child is also dropped.
		// Example: or(or(a, b), c) gives or(a, b, c).
		newNodeChildren.removeAll(childrenWithSameOperator);

		return new LogicalNode(currentNode.getParent(), currentNodeOperator, newNodeChildren);
	}

	/**
	 * @return the children of the input logical node that have the input operator as
	 *         BooleanOperator
	 */
	private Set<ConditionNode> getChildrenWithTargetOperator(
			LogicalNode logicalNode,
			BooleanOperator targetOperator) {
		return logicalNode
				.getChildren()
				.stream()
				.filter(
						child -> child instanceof LogicalNode logicNode
								&& logicNode.getOperator() == targetOperator)
				.collect(Collectors.toSet());
	}
}
