package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Generated;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilderFactory;
import org.jspecify.annotations.Nullable;

/**
 * Simplifies nullability checks in filters.
 *
 * <p>Level fields are never null in a row, so {@code level IS NULL} is simplified to {@code false}
 * and {@code level IS NOT NULL} to {@code true}.
 *
 * <p>In addition, the rule simplifies {@code (m IS NOT NULL OR ...)} to {@code true} when all of
 * the queried measure columns appear in the OR tree as non-null checks.
 */
public class AtotiNullabilitySimplificationRule
    extends RelRule<AtotiNullabilitySimplificationRule.Config>
    implements SubstitutionRule {

  protected AtotiNullabilitySimplificationRule(Config config) {
    super(config);
  }

  /** Creates {@link Config} given an {@link AtotiTable} and the measures referenced in the query. */
  public static Config create(AtotiTable atotiTable, Set<String> queriedMeasures) {
    return new ConfigImpl(atotiTable, queriedMeasures)
        .withOperandSupplier(b -> b.operand(LogicalFilter.class).anyInputs());
  }

  @Override
  public void onMatch(RelOptRuleCall call) {
    LogicalFilter filter = call.rel(0);

    AtotiTable atotiTable = config.atotiTable();
    Map<String, ?> measures = atotiTable.getMeasures();
    Set<String> queriedMeasureNames = config.queriedMeasures();

    // Identify level fields, measures and queried measures by their column index.
    List<String> inputFieldNames = filter.getInput().getRowType().getFieldNames();
    Set<Integer> levelIndices = new HashSet<>();
    Set<Integer> measureIndices = new HashSet<>();
    Set<Integer> queriedMeasureIndices = new HashSet<>();
    for (int i = 0; i < inputFieldNames.size(); i++) {
      String name = inputFieldNames.get(i);
      if (atotiTable.getLevelResolver().resolveLevel(name) != null) {
        levelIndices.add(i);
      } else if (measures.containsKey(name)) {
        measureIndices.add(i);
        if (queriedMeasureNames.contains(name)) {
          queriedMeasureIndices.add(i);
        }
      }
    }

    if (levelIndices.isEmpty() && queriedMeasureIndices.isEmpty()) {
      return;
    }

    RexBuilder rexBuilder = filter.getCluster().getRexBuilder();
    RexNode newCondition;
    NullabilityShuttle shuttle =
        new NullabilityShuttle(
            rexBuilder,
            levelIndices,
            measureIndices,
            queriedMeasureIndices);
    newCondition = filter.getCondition().accept(shuttle);

    if (!newCondition.equals(filter.getCondition())) {
      call.transformTo(filter.copy(filter.getTraitSet(), filter.getInput(), newCondition));
    }
  }

  @Override
  public boolean autoPruneOld() {
    return true;
  }

  private static final class NullabilityShuttle extends RexShuttle {

    private final RexBuilder rexBuilder;
    private final Set<Integer> levelIndices;
    private final Set<Integer> measureIndices;
    private final Set<Integer> queriedMeasureIndices;

    NullabilityShuttle(
        RexBuilder rexBuilder,
        Set<Integer> levelIndices,
        Set<Integer> measureIndices,
        Set<Integer> queriedMeasureIndices) {
      this.rexBuilder = rexBuilder;
      this.levelIndices = levelIndices;
      this.measureIndices = measureIndices;
      this.queriedMeasureIndices = queriedMeasureIndices;
    }

    @Override
    public RexNode visitCall(RexCall call) {
      if (call.getKind() == SqlKind.IS_NULL) {
        RexNode operand = call.getOperands().getFirst();
        if (operand instanceof RexInputRef ref && levelIndices.contains(ref.getIndex())) {
          // Replace "level IS NULL" → false
          return rexBuilder.makeLiteral(false);
        }
      } else if (call.getKind() == SqlKind.IS_NOT_NULL) {
        RexNode operand = call.getOperands().getFirst();
        if (operand instanceof RexInputRef ref && levelIndices.contains(ref.getIndex())) {
          // Replace "level IS NOT NULL" →true
          return rexBuilder.makeLiteral(true);
        }
      } else if (call.getKind() == SqlKind.OR) {
        // Replace "(m1 IS NOT NULL OR m2 IS NOT NULL OR ..)" → true if all queried measures assert
        // non-null.
        if (!queriedMeasureIndices.isEmpty()) {
          Set<Integer> measuresInOrTree = collectMeasureIsNotNullIndices(call);
          if (measuresInOrTree != null && measuresInOrTree.containsAll(queriedMeasureIndices)) {
            return rexBuilder.makeLiteral(true);
          }
        }
      }
      return super.visitCall(call);
    }

    /**
     * Recursively collects the set of measure column indices that appear as {@code IS NOT NULL}
     * operands inside an OR tree.
     *
     * <p>Returns {@code null} if the tree contains anything other than OR nodes, TRUE literals and
     * non-null checks on measures (which prevents the optimization from firing).
     */
    private @Nullable Set<Integer> collectMeasureIsNotNullIndices(RexNode node) {
      if (node instanceof RexLiteral literal && literal.isAlwaysTrue()) {
        return Set.of(); // accept TRUE if ever already simplified
      }
      if (node instanceof RexCall call) {
        if (call.getKind() == SqlKind.OR) {
          Set<Integer> indices = new HashSet<>();
          for (RexNode operand : call.getOperands()) {
            Set<Integer> childIndices = collectMeasureIsNotNullIndices(operand);
            if (childIndices == null) {
              return null;
            }
            indices.addAll(childIndices);
          }
          return indices;
        }
        Integer measureIndex = extractMeasureIndexFromIsNotNull(call);
        return measureIndex != null ? Set.of(measureIndex) : null;
      }
      return null;
    }

    /**
     * Extracts the measure column index from an {@code IS NOT NULL} (or {@code NOT IS NULL}) node,
     * or {@code null} if the node is not such a check on a measure.
     */
    private @Nullable Integer extractMeasureIndexFromIsNotNull(RexCall call) {
      @Nullable
      RexInputRef ref =
          switch (call.getKind()) {
            case IS_NOT_NULL -> call.getOperands().getFirst() instanceof RexInputRef r ? r : null;
            case NOT -> {
              RexNode inner = call.getOperands().getFirst();
              yield inner instanceof RexCall innerCall
                      && innerCall.getKind() == SqlKind.IS_NULL
                      && innerCall.getOperands().getFirst() instanceof RexInputRef r
                  ? r
                  : null;
            }
            default -> null;
          };
      return ref != null && measureIndices.contains(ref.getIndex()) ? ref.getIndex() : null;
    }
  }

  /** Configuration for {@link AtotiNullabilitySimplificationRule}. */
  public interface Config extends RelRule.Config {

    AtotiTable atotiTable();

    Set<String> queriedMeasures();

    @Override
    default AtotiNullabilitySimplificationRule toRule() {
      return new AtotiNullabilitySimplificationRule(this);
    }
  }

  /** Default implementation of {@link Config}. */
  public static class ConfigImpl implements Config {
    private final AtotiTable atotiTable;
    private final Set<String> queriedMeasures;
    private OperandTransform operandSupplier = Config.super.operandSupplier();
    private String description = "AtotiNullabilitySimplificationRule";
    private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

    ConfigImpl(AtotiTable atotiTable, Set<String> queriedMeasures) {
      this.atotiTable = atotiTable;
      this.queriedMeasures = queriedMeasures;
    }

    @Override
    public AtotiTable atotiTable() {
      return atotiTable;
    }

    @Override
    public Set<String> queriedMeasures() {
      return queriedMeasures;
    }

    @Override
    public Config withOperandSupplier(OperandTransform transform) {
      this.operandSupplier = transform;
      return this;
    }

    @Override
    public Config withDescription(String description) {
      this.description = description;
      return this;
    }

    @Override
    public Config withRelBuilderFactory(RelBuilderFactory factory) {
      this.relBuilderFactory = factory;
      return this;
    }

    @Override
    @Generated
    public OperandTransform operandSupplier() {
      return this.operandSupplier;
    }

    @Override
    @Generated
    public String description() {
      return this.description;
    }

    @Override
    @Generated
    public RelBuilderFactory relBuilderFactory() {
      return this.relBuilderFactory;
    }
  }
}
