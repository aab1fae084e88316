package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.FalseLeafNode;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.database.internal.condition.tree.TrueLeafNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Normalizes the condition tree by applying the Complement law: 「A or not (A) = TRUE」 and 「A and
 * not (A) = FALSE」.
 */
public class ComplementLawNormalizer extends AConditionTreeVisitor {

	public ComplementLawNormalizer() {
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		// Visiting from the leaves means children are already simplified when their parent is
		// checked, so a replaced constant can bubble up in one pass.
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			BooleanOperator operator = logicalNode.getOperator();
			switch (operator) {
				case AND :
					return containsComplementaryChildren(logicalNode)
							? new FalseLeafNode(logicalNode.getParent())
							: null;
				case OR :
					return containsComplementaryChildren(logicalNode)
							? new TrueLeafNode(logicalNode.getParent())
							: null;
				default :
					// NOT nodes are left untouched; a double negation is handled by
					// NotNodeNormalizer.
					return null;
			}
		}
		return null;
	}

	private boolean containsComplementaryChildren(LogicalNode currentNode) {
		// Partition the current node 's children into
		//		- ones with a NOT operator
		//		- others
		Map<Boolean, List<ConditionNode>> partitionedChildren = currentNode
				.getChildren()
				.stream()
				.collect(
						Collectors.partitioningBy(
								child -> child instanceof LogicalNode logicalNode
										&& logicalNode.getOperator() == BooleanOperator.NOT));

		// partitioningBy always returns both keys, so neither list is null, even when there are no
		// children.
		List<ConditionNode> currentNodeChildrenWithNegation = partitionedChildren.get(true);
		List<ConditionNode> currentNodeChildrenWithoutNegation = partitionedChildren.get(false);

		// Compare the two partitions. If a child without negation has the same key as the
		// operand of a negated child, then return true. Otherwise, return false
		for (ConditionNode nodeWithoutNegation : currentNodeChildrenWithoutNegation) {
			for (ConditionNode nodeWithNegation : currentNodeChildrenWithNegation) {
				// A NOT node is expected to have exactly one operand; only that first child is
				// compared.
				ConditionNode nodeWithNegationChild = nodeWithNegation.getChildren().get(0);
				// Matching uses node keys, so equal sub-trees count as complements even when they
				// are distinct objects.
				if (nodeWithNegationChild.getNodeKey().equals(nodeWithoutNegation.getNodeKey())) {
					return true;
				}
			}
		}
		return false;
	}
}
