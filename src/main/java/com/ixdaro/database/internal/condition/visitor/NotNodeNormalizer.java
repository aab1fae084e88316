/*
 * Rewrites NOT nodes in a single depth-first pass. For each NOT node, a double negation
 * not(not(X)) is first replaced by a copy of X. Failing that, a NOT over an "and" or "or" is
 * pushed down by De Morgan's law. Any other node, including a NOT over a leaf, yields null and is
 * left as it is.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.List;

/**
 * A visitor that normalize "not" nodes. It removes double negations and applies De Morgan's laws.
 */
public class NotNodeNormalizer extends AConditionTreeVisitor {

	public NotNodeNormalizer() {
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		this.graphVisitType = GraphVisitType.DFS;
	}

	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {

		if (node instanceof LogicalNode currentNode) {
			if (currentNode.getOperator() != BooleanOperator.NOT) {
				// Do not change "or" and "and" nodes
				return null;
			}
			// Double negation is tried first, so not(not(a = 1)) becomes a = 1 directly rather
			// than being turned into a De Morgan form.
			ConditionNode nodeWithoutDoubleNegation = removeDoubleNegationIfPossible(currentNode);
			if (nodeWithoutDoubleNegation != null) {
				return nodeWithoutDoubleNegation;
			}
			return applyDeMorganTheoremIfPossible(currentNode);
		}
		return null;
	}

	private ConditionNode removeDoubleNegationIfPossible(LogicalNode currentNode) {
		// Only the first child is read, since a NOT node is expected to have exactly one operand;
		// an empty child list would make get(0) throw.
		if (currentNode.getChildren().get(0) instanceof LogicalNode childNode) {
			if (childNode.getOperator() != BooleanOperator.NOT) {
				return null;
			}
			ConditionNode grandChildNode = childNode.getChildren().get(0);
			LogicalNode parentOfCurrentNode = currentNode.getParent();
			// The copy is given the current node's parent so it takes the NOT node's place in the
			// tree; the inner NOT node is dropped with it.
			return grandChildNode.spawnCopy(parentOfCurrentNode);
		}
		return null;
	}

	private ConditionNode applyDeMorganTheoremIfPossible(LogicalNode currentNode) {
		if (currentNode.getChildren().get(0) instanceof LogicalNode childNode) {
			BooleanOperator operator = childNode.getOperator();
			// A NOT over a NOT was already handled above, so only "and"/"or" children remain for
			// De Morgan; anything else is left unchanged.
			if (operator != BooleanOperator.AND && operator != BooleanOperator.OR) {
				return null;
			}
			return applyDeMorganTheorem(currentNode, childNode, operator);
		}
		return null;
	}

	/**
	 * De Morgan's law :
	 * <ul>
	 * <li>A or B = not(not(A) and not(B))</li>
	 * <li>A and B = not(not(A) or not(B))</li>
	 * </ul>
	 */
	private ConditionNode applyDeMorganTheorem(
			LogicalNode logicalNode,
			LogicalNode logicalChildNode,
			BooleanOperator operator) {
		// Each operand is wrapped in its own new NOT and the operator is swapped, e.g. not(a or b)
		// becomes not(a) and not(b).
		List<ConditionNode> newNodeChildren = logicalChildNode
				.getChildren()
				.stream()
				.map(NotNodeNormalizer::negateNode)
				.toList();
		return new LogicalNode(
				logicalNode.getParent(),
				ConditionTreeUtils.switchOrAndOperator(operator),
				newNodeChildren);
	}

	private static ConditionNode negateNode(ConditionNode nodeToNegate) {
		// The wrapper is built without a parent; it only becomes part of the tree as a child in
		// the list handed to the new "and"/"or" node.
		return new LogicalNode(null, BooleanOperator.NOT, List.of(nodeToNegate));
	}
}
