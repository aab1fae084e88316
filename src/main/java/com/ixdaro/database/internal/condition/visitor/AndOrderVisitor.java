package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.tree.ALeafNode;
import com.ixdaro.database.internal.condition.tree.BooleanOperator;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.CustomConditionNode;
import com.ixdaro.database.internal.condition.tree.LogicalNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.function.ToIntFunction;

/**
 * Transformation of trees to order its leaves. This is used when using an AND with short-circuit
 * evaluation to compute faster the evaluation of a boolean clause.
 */
public class AndOrderVisitor extends AConditionTreeVisitor {
  @Nullable private final ToIntFunction<FieldPath> fieldCardinalityProvider;

  public AndOrderVisitor(@Nullable final ToIntFunction<FieldPath> fieldCardinalityProvider) {
    super();
    this.graphVisitType = GraphVisitType.FROM_LEAVES;
    this.transformationMode = TransformationMode.IN_ONE_VISIT;
    this.fieldCardinalityProvider = fieldCardinalityProvider;
  }

  /** {@inheritDoc} */
  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    // Children are sorted in place by cost so the cheapest come first when short-circuiting.
    if (node instanceof LogicalNode logicalNode) {
      if (logicalNode.getOperator() == BooleanOperator.AND) {
        logicalNode.getChildren().sort(Comparator.comparing(this::evaluateCost));
      }
    }
    // No new node is returned as the children are sorted in-place.
    return null;
  }

  /**
   * Computes an estimated cost of evaluating a node between [0, 100]. Some costs are fixed as the
   * selectivity is an arbitrary constant variable.
   *
   * @param node the node from which to compute the cost
   * @return the cost between 0 and 100. The greater the value, the more costly it is.
   */
  private double evaluateCost(ConditionNode node) {
    return switch (node) {
      case LogicalNode logicalNode ->
          switch (logicalNode.getOperator()) {
            // An AND costs as little as its cheapest child; orElseThrow fails on a childless AND.
            case AND -> logicalNode.getChildren().stream().mapToDouble(this::evaluateCost).min()
                .orElseThrow();
            // An OR costs as much as its most costly child.
            case OR -> logicalNode.getChildren().stream().mapToDouble(this::evaluateCost).max()
                .orElseThrow();
            // NOT mirrors its child's cost within [0, 100].
            case NOT -> 100d - evaluateCost(logicalNode.getChildren().get(0));
          };
      case ALeafNode leafNode ->
          switch (leafNode.getOperator()) {
            // TRUE sorts last and FALSE first, since FALSE ends an AND at once.
            case TRUE -> 100d;
            case FALSE -> 0d;
            // EQUAL and IN are projected in [1, 48] according to their selectivity ratio, which is
            // operandSize / fieldCardinality when "fieldCardinalityProvider" is available.
            case EQUAL -> projectInInterval(getSelectivityRatio(leafNode), 1d, 48d);
            // Example: an IN with 3 operands on a field of cardinality 12 gives ratio 0.25 and
            // cost 1 + 0.25 * 47 = 12.75.
            case IN -> projectInInterval(getSelectivityRatio(leafNode), 1d, 48d);
            // Fixed costs place ranges, then patterns and custom nodes, then inclusive ranges
            // after any EQUAL or IN.
            case GREATER, LESS -> 49d;
            case LIKE, CONTAINS_IGNORE_CASE -> 50d;
            case GREATER_OR_EQUAL, LESS_OR_EQUAL -> 51d;
          };
      case CustomConditionNode ignored -> 50d;
      case null, default -> throw new IllegalStateException("Unrecognized node type: " + node + ".");
    };
  }

  /**
   * Computes the ratio between the size of the leaf operands and the cardinality of the leaf field.
   * If {@link AndOrderVisitor#fieldCardinalityProvider} is not available, a static ratio is used
   * instead.
   *
   * @param node The leaf node from which to compute the operand size over the field cardinality.
   * @return the ratio, which is equivalent as the selectivity ratio in an uniform distribution.
   */
  private double getSelectivityRatio(ALeafNode node) {
    if (!canComputeSelectivityRatio(node)) {
      return switch (node.getOperator()) {
        // Without cardinality data an EQUAL costs 1 and an IN costs 24.5.
        case EQUAL -> 0;
        case IN -> 0.5;
        default ->
            // This case is handled by the caller
            throw new IxdaRoRuntimeException("Unsupported operator: " + node.getOperator());
      };
    }
    final ConstantLeafNode constantLeafNode = (ConstantLeafNode) node;
    final int fieldCardinality =
        fieldCardinalityProvider.applyAsInt(constantLeafNode.getField());
    // -1 gives ratio 1, so such leaves cost the maximum of 48 within EQUAL/IN.
    if (fieldCardinality == -1) { // Special flag value for fields which have no static
      // cardinality
      return 1d;
    }
    // The ratio exceeds 1 when there are more operands than the cardinality, which breaks the
    // assertion in projectInInterval.
    return (double) constantLeafNode.getOperandSize() / fieldCardinality;
  }

  /**
   * Returns true if the selectivity ratio can be computed.
   *
   * @param node The leaf node from which to evaluate the capacity.
   * @return true if the selectivity ratio can be computed.
   */
  private boolean canComputeSelectivityRatio(ALeafNode node) {
    // Dynamic leaves have no known operand values, so only constant leaves with a cardinality
    // provider get a computed ratio.
    return node instanceof ConstantLeafNode && fieldCardinalityProvider != null;
  }

  /**
   * Projects the input value (must be between 0 and 1) within the interval [lower, upper] given the
   * input ratio.
   */
  private double projectInInterval(double value, double lower, double upper) {
    // Maps 0 to lower and 1 to upper, e.g. 0.5 in [1, 48] gives 24.5.
    assert value >= 0 && value <= 1 : "Value must be between 0 and 1 (inclusive)";
    final double range = upper - lower;
    return lower + value * range;
  }
}
