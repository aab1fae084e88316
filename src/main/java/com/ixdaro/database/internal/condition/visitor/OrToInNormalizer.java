/*
 * Merges equality and membership tests on one field under an "or" into a single "in" leaf,
 * visiting from the leaves in one pass. For each "or" node, children that are leaves with a
 * constant operand are gathered, and those using EQUAL or IN are grouped by field. Each field that
 * occurs more than once gets one new IN leaf holding the union of all its values, and the grouped
 * leaves are removed. The remaining children are kept after the new leaves, and an "or" left with
 * a single child is replaced by that child.
 */
package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNodeToEvaluate;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A visitor that will normalize compositions of "or"s and "eq"/"in" comparing the same field into
 * one "in" node.
 */
public class OrToInNormalizer extends AConditionTreeVisitor {

	/**
	 * Only EQUAL and IN both test value membership, so only they can be folded into one IN; other
	 * leaf operations stay as they are.
	 */
	private static final Set<LeafOperation> OPERATOR_TO_NORMALIZE = Set
			.of(LeafOperation.EQUAL, LeafOperation.IN);

	public OrToInNormalizer() {
		this.transformationMode = TransformationMode.IN_ONE_VISIT;
		this.graphVisitType = GraphVisitType.FROM_LEAVES;
	}

	/**
	 * Transform the following pattern into one "in" node with all operands merged :
	 *
	 * <pre>
	 * or
	 * -> a = 2
	 * -> a = 3
	 * -> in {a, [4, 5, 6]}
	 * </pre>
	 */
	@Override
	protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
		if (node instanceof LogicalNode logicalNode) {
			if (logicalNode.getOperator() != BooleanOperator.OR) {
				// Condition is not an "or" node
				return null;
			}
			// The filter accepts leaves with a constant operand, which are then cast to
			// ConstantLeafNode; a leaf passing the filter that is not of that class would throw
			// ClassCastException.
			List<ConstantLeafNode> constantLeafChildren = getConstantLeafChildren(logicalNode);
			if (constantLeafChildren.isEmpty()) {
				return null;
			}
			Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField =
					redundantFields(constantLeafChildren);
			// A field compared only once has nothing to merge with, so returning null leaves the
			// "or" unchanged.
			if (redundantChildrenByField.isEmpty()) {
				return null;
			}
			return mergeOrOperandsIntoInCondition(redundantChildrenByField, logicalNode);
		}
		return null;
	}

	private List<ConstantLeafNode> getConstantLeafChildren(LogicalNode node) {
		return node
				.getChildren()
				.stream()
				.filter(ConditionTreeUtils::isLeafWithConstantOperand)
				.map(ConstantLeafNode.class::cast)
				.collect(Collectors.toList());
	}

	/**
	 * @return the "eq"/"in" children grouped by field, for the fields that are compared more than
	 *         once
	 */
	private Map<FieldPath, List<ConstantLeafNode>> redundantFields(
			List<ConstantLeafNode> constantNodes) {
		// Example: children a = 2, a = 3 and b = 1 group to {a: [a = 2, a = 3], b: [b = 1]}, and
		// the size filter keeps only field a.
		return constantNodes
				.stream()
				.filter(constantNode -> OPERATOR_TO_NORMALIZE.contains(constantNode.getOperator()))
				.collect(Collectors.groupingBy(ALeafNodeToEvaluate::getField))
				.entrySet()
				.stream()
				.filter(e -> e.getValue().size() > 1)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private ConditionNode mergeOrOperandsIntoInCondition(
			Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField,
			LogicalNode currentNode) {
		LogicalNode newNode = mergeRedundantChildrenWithOrRoot(redundantChildrenByField, currentNode);
		// When every child was merged into one IN, e.g. or(a = 2, a = 3), the "or" adds nothing,
		// so the IN leaf is copied under the original parent and replaces it.
		if (newNode.getChildren().size() == 1) {
			return newNode.getChildren().get(0).spawnCopy(currentNode.getParent());
		}
		return newNode;
	}

	private LogicalNode mergeRedundantChildrenWithOrRoot(
			Map<FieldPath, List<ConstantLeafNode>> redundantChildrenByField,
			LogicalNode currentNode) {
		// Works on a copy so that removing the merged leaves does not change the current node's
		// own child list.
		List<ConditionNode> oldNodeChildren = new ArrayList<>(currentNode.getChildren());
		List<ConditionNode> newNodeChildren = new ArrayList<>();
		// New IN leaves are added in the map's iteration order, which Collectors.toMap does not
		// specify, and they come before the untouched children.
		for (Map.Entry<FieldPath, List<ConstantLeafNode>> entry : redundantChildrenByField.entrySet()) {
			oldNodeChildren.removeAll(entry.getValue());
			newNodeChildren.add(
					new ConstantLeafNode(
							entry.getKey(),
							LeafOperation.IN,
							flattenOperands(entry.getValue()),
							null));
		}
		newNodeChildren.addAll(oldNodeChildren);
		return new LogicalNode(currentNode.getParent(), BooleanOperator.OR, newNodeChildren);
	}

	private Set<Object> flattenOperands(List<ConstantLeafNode> constantNodes) {
		// Values are collected into a Set, so duplicates collapse: a = 2 and a in [2, 3] give the
		// operand {2, 3}.
		return constantNodes.stream().flatMap(constantNode -> {
			switch (constantNode.getOperator()) {
				case EQUAL :
					return Stream.of(constantNode.getOperand());
				case IN :
					// An IN operand is expected to be a Collection; any other type makes this cast
					// fail.
					return ((Collection<?>) constantNode.getOperand()).stream();
				default :
					throw new IxdaRoRuntimeException(
							"The operator " + constantNode.getOperator().name() + " is not IN or EQ");
			}
		}).collect(Collectors.toSet());
	}
}
