package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.Set;

/**
 * A visitor that removes "or"/"and" nodes which only have one child node.
 */
public class IdentityNormalizer extends AConditionTreeVisitor {

	private static final Set<BooleanOperator> OPERATOR_TO_NORMALIZE = Set
			.of(BooleanOperator.AND, BooleanOperator.OR);

	public IdentityNormalizer() {
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
	}

	/**
	 * Removes "or"/"and" nodes which only have one child node.
	 *
	 * @param node The node visited by the visitor
	 * @param context The context in which the visitor overall operates
	 * @return a copy of the only child of the visited node, or null if the node is left unchanged
	 */
	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			BooleanOperator operator = logicalNode.getOperator();
			if (!OPERATOR_TO_NORMALIZE.contains(operator)) {
				// Do not change NOT nodes
				return null;
			}
			// Zero children also returns null, so an empty "and"/"or" is kept as it is.
			if (logicalNode.getChildren().size() != 1) {
				return null;
			}
			// The copy is attached to the removed node's parent so that it takes the node's place
			// in the tree.
			return logicalNode.getChildren().get(0).spawnCopy(logicalNode.getParent());
		}
		return null;
	}
}
