package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.IConditionNodeKey;
import com.ixdaro.database.internal.condition.tree.LogicalNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * A visitor that attempts to factorize common sub-conditions in "or"/"and" nodes.
 */
public class FactorizationNormalizer extends AConditionTreeVisitor {

	private static final Set<BooleanOperator> OPERATOR_TO_FACTORIZE = Set
			.of(BooleanOperator.AND, BooleanOperator.OR);

	public FactorizationNormalizer() {
		this.graphVisitType = GraphVisitType.BFS;
		// A change can expose new factorizations elsewhere, so the visit restarts after each
		// modification.
		this.transformationMode = TransformationMode.RESTART_ON_NODE_MODIFICATION;
	}

	/**
	 * Try to factorize the sub-conditions of a "and" node or a "or" node.
	 * <ul>
	 * <li>If the node's operator is not "or" or "and" : return null (not factorizable)</li>
	 * <li>If the node has only one sub-condition (child) : return null (not factorizable)</li>
	 * <li>Get the sub-conditions shared by all children</li>
	 * <li>Check if it exists a (sub-)condition that proves the node is absorbable. In this case,
	 * absorb the node</li>
	 * <li>Otherwise, check if factorizing (without absorption) is possible</li>
	 * <li>If neither of those cases, return null (not factorizable)</li>
	 * </ul>
	 */
	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			if (!OPERATOR_TO_FACTORIZE.contains(logicalNode.getOperator())) {
				return null;
			}
			// A node with a single child has no shared part to factor out.
			if (logicalNode.getChildren().size() <= 1) {
				// Conditions must have at least 2 sub-conditions to be factorizable
				return null;
			}
			List<List<ConditionNode>> childrenSubConditions = getChildrenSubConditions(logicalNode);
			return createFactorizedNodeIfPossible(logicalNode, childrenSubConditions);
		}
		return null;
	}

	private List<List<ConditionNode>> getChildrenSubConditions(LogicalNode visitedNode) {
		List<List<ConditionNode>> childrenSubConditions = new ArrayList<>();
		for (ConditionNode child : visitedNode.getChildren()) {
			childrenSubConditions
					.add(getChildSubConditions(
							child,
							ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator())));
		}
		return childrenSubConditions;
	}

	private List<ConditionNode> getChildSubConditions(
			ConditionNode child,
			BooleanOperator targetChildrenOperator) {
		if (child instanceof LogicalNode logicalNode
				&& logicalNode.getOperator() == targetChildrenOperator) {
			return child.getChildren();
		} else {
			// A child that does not use the opposite operator counts as a single sub-condition.
			return List.of(child);
		}
	}

	private ConditionNode createFactorizedNodeIfPossible(
			LogicalNode visitedNode,
			List<List<ConditionNode>> childrenSubConditions) {
		var factorizationData = new FactorizationData(childrenSubConditions, visitedNode);
		if (factorizationData.isAbsorptionPossible) {
			return applyAbsorption(factorizationData);
		} else if (factorizationData.isFactorizationPossible) {
			return applyFactorizationWithoutAbsorption(factorizationData);
		} else {
			return null;
		}
	}

	/**
	 * Absorbs the visited node: it is replaced by its common sub-conditions.
	 */
	private ConditionNode applyAbsorption(FactorizationData factorizationData) {
		List<ConditionNode> commonSubConditions = factorizationData.commonSubConditions;
		LogicalNode visitedNode = factorizationData.getVisitedNode();
		if (commonSubConditions.size() == 1) {
			// A single common sub-condition replaces the node directly instead of being wrapped in
			// a logical node.
			return commonSubConditions.get(0).spawnCopy(visitedNode.getParent());
		} else {
			return new LogicalNode(
					visitedNode.getParent(),
					ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator()),
					commonSubConditions);
		}
	}

	/**
	 * Factorizes out the common sub-conditions shared by all children.
	 */
	private ConditionNode applyFactorizationWithoutAbsorption(FactorizationData factorizationData) {
		List<ConditionNode> commonSubConditions = factorizationData.commonSubConditions;
		LogicalNode visitedNode = factorizationData.getVisitedNode();
		List<ConditionNode> newNodeChildren = new ArrayList<>();
		// The parent is null because this node is not yet attached; the enclosing node created
		// below holds it.
		LogicalNode notCommonSubConditionsNode = new LogicalNode(
				null,
				visitedNode.getOperator(),
				getNotCommonSubConditions(visitedNode, commonSubConditions));
		newNodeChildren.add(notCommonSubConditionsNode);
		newNodeChildren.addAll(commonSubConditions);
		return new LogicalNode(
				visitedNode.getParent(),
				ConditionTreeUtils.switchOrAndOperator(visitedNode.getOperator()),
				newNodeChildren);
	}

	/**
	 * @return the not common sub-conditions of the visited node, i.e. for each child of the visited
	 *         node the sub conditions that are not in the input commonSubConditions.
	 */
	private List<ConditionNode> getNotCommonSubConditions(
			LogicalNode visitedNode,
			List<ConditionNode> commonSubConditions) {
		Set<IConditionNodeKey> commonSubConditionKeys = commonSubConditions
				.stream()
				.map(ConditionNode::getNodeKey)
				.collect(Collectors.toSet());
		List<ConditionNode> notCommonSubConditions = new ArrayList<>();
		for (ConditionNode visitedNodeChild : visitedNode.getChildren()) {
			// Keeps only one non-common sub-condition per child, and none for a child whose
			// sub-conditions are all common; this follows from the size limit checked in
			// FactorizationData.
			Optional<ConditionNode> notCommonSubCondition = visitedNodeChild
					.getChildren()
					.stream()
					.filter(node -> !commonSubConditionKeys.contains(node.getNodeKey()))
					.findAny();
			notCommonSubCondition.ifPresent(notCommonSubConditions::add);
		}
		return notCommonSubConditions;
	}

	@Data
	private static class FactorizationData {

		private final List<ConditionNode> commonSubConditions;
		private final LogicalNode visitedNode;

		private final boolean isFactorizationPossible;
		private final boolean isAbsorptionPossible;

		private FactorizationData(
				List<List<ConditionNode>> childrenSubConditions,
				LogicalNode visitedNode) {
			List<ConditionNode> shortestChildSubConditions = childrenSubConditions
					.stream()
					.min(Comparator.comparingInt(List::size))
					.orElseThrow(
							() -> new IllegalArgumentException(
									"The input childrenSubConditions can not be empty"));
			// Removes the first list equal to the shortest one, so the remaining lists are the
			// other children; this mutates the caller's list.
			childrenSubConditions.remove(shortestChildSubConditions);

			this.commonSubConditions =
					getCommonSubConditions(shortestChildSubConditions, childrenSubConditions);
			// Factorizing applies only when every other child has at most one sub-condition beyond
			// the common ones. Example: with 2 common sub-conditions, a child with 4
			// sub-conditions blocks it.
			this.isFactorizationPossible = !commonSubConditions.isEmpty()
					&& childrenSubConditions
							.stream()
							.allMatch(
									childSubConditions -> childSubConditions.size() <= commonSubConditions
											.size() + 1);
			// The shortest child consists only of common sub-conditions, so the whole node reduces
			// to them. Example: (A and B) or A gives A.
			this.isAbsorptionPossible =
					commonSubConditions.size() == shortestChildSubConditions.size();
			this.visitedNode = visitedNode;
		}

		/**
		 * Get the sub-conditions that are contained in each input otherChildrenSubConditions.
		 *
		 * @param shortestChildSubConditions The sub-conditions of the child with the fewest
		 *        sub-conditions. Theses conditions are potential common sub-conditions.
		 * @param otherChildrenSubConditions The sub-conditions of the other children
		 *
		 * @return the sub-conditions that are found in each input otherChildrenSubConditions
		 */
		private List<ConditionNode> getCommonSubConditions(
				List<ConditionNode> shortestChildSubConditions,
				List<List<ConditionNode>> otherChildrenSubConditions) {
			List<Set<IConditionNodeKey>> childrenSubConditionKeys = otherChildrenSubConditions
					.stream()
					.map(
							subConditions -> subConditions
									.stream()
									.map(ConditionNode::getNodeKey)
									.collect(Collectors.toSet()))
					.toList();
			// Comparison is by node key, so structurally equal sub-conditions match even when they
			// are distinct objects.
			return shortestChildSubConditions
					.stream()
					.filter(
							node -> childrenSubConditionKeys
									.stream()
									.allMatch(subConditionKeys -> subConditionKeys
											.contains(node.getNodeKey())))
					.toList();
		}
	}
}
