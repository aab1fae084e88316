package com.ixdaro.activepivot.sql.private_.calcite;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.util.ImmutableBitSet;
import org.jspecify.annotations.Nullable;

/**
 * Rewrites the distinct count pattern found in Power BI logical plans.
 *
 * <p>The pattern is a {@code Project(Aggregate(Project(_)))} tree where an outer expression adds a
 * {@code COUNT(DISTINCT x)} aggregate to one or more {@code MAX(CASE(IS_NULL(x), 1, 0))}
 * aggregates. Each such sum is replaced by a reference to a single {@code SUM} aggregate call, the
 * paired {@code MAX} calls are dropped and the null indicator columns are removed from the inner
 * projection.
 */
public final class PowerBiDistinctCountRewriter {

  /**
   * Result of {@link #rewrite(RelNode)}: the (possibly transformed) logical plan and the set of
   * output field indices that hold rewritten distinct count values.
   *
   * <p>The indices are propagated upward through plan nodes.
   *
   * @param logicalPlan the plan after rewriting (same as input if no pattern was matched)
   * @param measureFieldIndices 0-based field indices of the rewritten distinct count columns
   */
  public record RewriteResult(RelNode logicalPlan, Set<Integer> measureFieldIndices) {}

  private PowerBiDistinctCountRewriter() {}

  /**
   * Recursively rewrites the logical plan bottom-up.
   *
   * <p>For each node whose first child has already been processed, the node's output measure field
   * indices are computed: they come either from the rewrite of the node itself, or from the child
   * indices, which pass unchanged through non-project nodes and are remapped through projects (by
   * scanning for direct input-ref projections).
   *
   * @param root the root of the logical plan to rewrite.
   * @return the result of the rewrite.
   */
  public static RewriteResult rewrite(RelNode root) {
    // Only the first input is recursed into, so measure indices and rewrites from any second or
    // later input are ignored and those inputs keep their original plans.
    var node = root;
    Set<Integer> childMeasureIndices = Set.of();

    var inputs = node.getInputs();
    if (!inputs.isEmpty()) {
      var childResult = rewrite(inputs.get(0));
      childMeasureIndices = childResult.measureFieldIndices();
      // Copying happens only when the child actually changed, so a plan with no match comes back
      // as the very same instance.
      if (childResult.logicalPlan() != inputs.get(0)) {
        var newInputs = new ArrayList<>(inputs);
        newInputs.set(0, childResult.logicalPlan());
        node = node.copy(node.getTraitSet(), newInputs);
      }
    }

    // A rewrite of this node takes precedence: its measure indices replace whatever the child
    // reported.
    var result = tryRewriteNode(node);
    if (result != null) {
      return result;
    }

    if (!childMeasureIndices.isEmpty()) {
      if (node instanceof LogicalProject project) {
        // A project that drops or wraps every measure column yields an empty set, which ends
        // propagation at this node.
        var propagated = propagateMeasureIndices(project, childMeasureIndices);
        if (!propagated.isEmpty()) {
          return new RewriteResult(node, propagated);
        }
      } else {
        // Non-project node: pass child indices through unchanged
        return new RewriteResult(node, childMeasureIndices);
      }
    }

    return new RewriteResult(node, Set.of());
  }

  /**
   * Maps old measure field indices to new ones by scanning direct input-ref projections.
   *
   * <p>For each {@link RexInputRef} projection whose index appears in {@code childMeasureIndices},
   * the output position of that projection is taken as the new measure index.
   *
   * @param project the projection to scan.
   * @param childMeasureIndices the set of measure indices of the child node.
   * @return the set of measure indices of the projection.
   */
  private static Set<Integer> propagateMeasureIndices(
      LogicalProject project, Set<Integer> childMeasureIndices) {
    var result = new HashSet<Integer>();
    var projects = project.getProjects();
    for (int i = 0; i < projects.size(); i++) {
      if (projects.get(i) instanceof RexInputRef ref && childMeasureIndices.contains(ref.getIndex()))
        result.add(i);
    }
    // Returns an immutable copy; an empty result means no measure column survives this projection.
    return Set.copyOf(result);
  }

  /** Recursively collects all {@link RexInputRef} operands of a tree of {@code PLUS} calls. */
  private static void collectPlusAddends(RexNode expr, List<RexInputRef> addends) {
    // Any other expression, such as a MINUS or a cast, ends the walk and contributes no addends,
    // so it can never match the pattern.
    if (expr instanceof RexInputRef ref) {
      addends.add(ref);
    } else if (expr instanceof RexCall call && call.getKind() == SqlKind.PLUS) {
      // Assumes binary PLUS; an n-ary PLUS would only have its first two operands visited.
      collectPlusAddends(call.getOperands().getFirst(), addends);
      collectPlusAddends(call.getOperands().get(1), addends);
    }
  }

  /** Attempts to rewrite a single {@code Project(Aggregate(Project(_)))} node. */
  @Nullable
  private static RewriteResult tryRewriteNode(RelNode node) {
    if (!(node instanceof LogicalProject outerProject)) return null;
    if (!(outerProject.getInput() instanceof LogicalAggregate aggregate)) return null;
    if (!(aggregate.getInput() instanceof LogicalProject innerProject)) return null;

    var pairs =
        new DistinctCountPairsFinder(
                aggregate.getAggCallList(), aggregate.getGroupCount(), innerProject.getProjects())
            .find(outerProject.getProjects());
    // Nothing is rewritten unless at least one COUNT DISTINCT has a matching MAX null indicator in
    // the same sum.
    if (pairs.isEmpty()) return null;

    var indicatorIndicesOpt =
        safeIndicatorIndices(pairs, aggregate.getAggCallList(), aggregate.getGroupSet());
    // All-or-nothing: one indicator that is shared or grouped on cancels the whole rewrite for
    // this node.
    if (indicatorIndicesOpt.isEmpty()) return null;

    // Example: five inner columns with indicators {1, 3} map to [0, -1, 1, -1, 2].
    var oldToNew = buildOldToNewMapping(innerProject.getProjects().size(), indicatorIndicesOpt.get());
    var newInnerProject = stripIndicatorColumns(innerProject, indicatorIndicesOpt.get());
    var aggRewrite = buildRewrittenAggregate(aggregate, pairs, oldToNew, newInnerProject);

    var projectResult = new OuterProjectRewriter(
            aggregate.getGroupCount(), pairs, aggRewrite, outerProject.getCluster().getRexBuilder())
        .rewrite(outerProject.getProjects());

    // Field names of the outer project are kept, so consumers see the same row type names.
    return new RewriteResult(
        LogicalProject.create(
            aggRewrite.aggregate(),
            outerProject.getHints(),
            projectResult.exprs(),
            outerProject.getRowType().getFieldNames(),
            outerProject.getVariablesSet()),
        projectResult.measureIndices());
  }

  /**
   * Computes the set of indicator column indices that can safely be removed. Returns empty if any
   * indicator column is a group-by column or is also used by another aggregate call.
   */
  private static Optional<Set<Integer>> safeIndicatorIndices(
      Map<Integer, Set<Integer>> pairs,
      List<AggregateCall> aggCalls,
      ImmutableBitSet groupSet) {
    var candidates = new HashSet<Integer>();
    for (var maxIndices : pairs.values()) {
      for (int maxAggIdx : maxIndices) {
        // MAX takes a single argument, so its first argument is the indicator column.
        int indicatorIdx = aggCalls.get(maxAggIdx).getArgList().getFirst();
        if (!isOnlyUsedByAggCall(indicatorIdx, maxAggIdx, aggCalls, groupSet)) return Optional.empty();
        candidates.add(indicatorIdx);
      }
    }
    return Optional.of(candidates);
  }

  /**
   * Returns {@code true} iff input field at {@code innerIdx} appears in no aggregate call other than
   * {@code ownAggIdx}, and is not a group-by column.
   */
  private static boolean isOnlyUsedByAggCall(
      int innerIdx, int ownAggIdx, List<AggregateCall> aggCalls, ImmutableBitSet groupSet) {
    if (groupSet.get(innerIdx)) return false;
    for (int i = 0; i < aggCalls.size(); i++) {
      // Another call using the column would be left referring to a removed column, mapped to -1.
      if (i != ownAggIdx && aggCalls.get(i).getArgList().contains(innerIdx)) return false;
    }
    return true;
  }

  /**
   * Returns {@code innerProject} with the columns at {@code indicatorIndices} removed. The
   * underlying input is unchanged.
   */
  private static LogicalProject stripIndicatorColumns(
      LogicalProject innerProject, Set<Integer> indicatorIndices) {
    var projections = innerProject.getProjects();
    var fields = innerProject.getRowType().getFieldList();
    var newExprs = new ArrayList<RexNode>();
    var newNames = new ArrayList<String>();
    for (int i = 0; i < projections.size(); i++) {
      if (!indicatorIndices.contains(i)) {
        newExprs.add(projections.get(i));
        newNames.add(fields.get(i).getName());
      }
    }
    return LogicalProject.create(
        innerProject.getInput(), innerProject.getHints(), newExprs, newNames, Set.of());
  }

  /**
   * Builds a rewritten aggregate from the original one. Paired MAX calls are dropped, paired COUNT
   * DISTINCT calls become SUM calls over their remapped argument, and the other calls and the group
   * set get their input indices adjusted.
   */
  private static AggregateRewrite buildRewrittenAggregate(
      LogicalAggregate aggregate,
      Map<Integer, Set<Integer>> pairs,
      int[] oldToNew,
      LogicalProject newInnerProject) {
    var aggCalls = aggregate.getAggCallList();

    var removedMax = new HashSet<Integer>();
    // Every paired MAX disappears, even when several sums share it.
    for (var maxIndices : pairs.values()) removedMax.addAll(maxIndices);

    var aggIndexRemap = new HashMap<Integer, Integer>();
    var newAggCalls = new ArrayList<AggregateCall>();

    for (int i = 0; i < aggCalls.size(); i++) {
      if (removedMax.contains(i)) {
        continue;
      }
      if (pairs.containsKey(i)) {
        var cdCall = aggCalls.get(i);
        // The COUNT DISTINCT argument is never an indicator column, so this index is never -1.
        int newArgIdx = oldToNew[cdCall.getArgList().getFirst()];
        int newIdx = newAggCalls.size();
        aggIndexRemap.put(i, newIdx);
        // Paired MAX positions also point at the new SUM, so a stray reference to a dropped MAX
        // still resolves.
        for (int maxIdx : pairs.get(i)) aggIndexRemap.put(maxIdx, newIdx);
        // The SUM is typed as its argument column, not as the original count type.
        int newFilterArg = cdCall.filterArg < 0 ? -1 : oldToNew[cdCall.filterArg];
        newAggCalls.add(sumCall(newArgIdx, newFilterArg, newInnerProject.getProjects().get(newArgIdx).getType(), cdCall.getName()));
      } else {
        aggIndexRemap.put(i, newAggCalls.size());
        newAggCalls.add(remapAggCallArgs(aggCalls.get(i), oldToNew));
      }
    }

    // Indicator columns are never group-by columns, as checked earlier, so no group key is lost
    // here.
    var newGroupSet = remapBitSet(aggregate.getGroupSet(), oldToNew);
    var newGroupSets = new ArrayList<ImmutableBitSet>();
    for (var groupSet : aggregate.getGroupSets()) newGroupSets.add(remapBitSet(groupSet, oldToNew));
    return new AggregateRewrite(
        LogicalAggregate.create(
            newInnerProject,
            aggregate.getHints(),
            newGroupSet,
            newGroupSets,
            newAggCalls),
        aggIndexRemap);
  }

  /** Creates a non-distinct SUM aggregate call over the given argument index, with the given filter. */
  private static AggregateCall sumCall(int argIdx, int filterArg, RelDataType type, String name) {
    return AggregateCall.create(
        SqlStdOperatorTable.SUM,
        false,
        false,
        false,
        List.of(),
        List.of(argIdx),
        filterArg,
        null,
        RelCollations.EMPTY,
        type,
        name);
  }

  /** Maps each old index to its position once the {@code removed} indices are dropped, or -1. */
  private static int[] buildOldToNewMapping(int size, Set<Integer> removed) {
    int[] mapping = new int[size];
    int next = 0;
    for (int i = 0; i < size; i++) {
      // Removed positions get -1; the others are numbered consecutively in their original order.
      mapping[i] = removed.contains(i) ? -1 : next++;
    }
    return mapping;
  }

  /** Remaps the bits of {@code bitSet}, skipping those mapped to -1. */
  private static ImmutableBitSet remapBitSet(ImmutableBitSet bitSet, int[] oldToNew) {
    var builder = ImmutableBitSet.builder();
    for (int i : bitSet) {
      int newIdx = oldToNew[i];
      if (newIdx >= 0) builder.set(newIdx);
    }
    return builder.build();
  }

  /** Copies {@code call} with its argument indices remapped. */
  private static AggregateCall remapAggCallArgs(AggregateCall call, int[] oldToNew) {
    var newArgs = new ArrayList<Integer>();
    // Safe only because calls using indicator columns were refused, so no argument maps to -1.
    for (int arg : call.getArgList()) newArgs.add(oldToNew[arg]);
    return AggregateCall.create(
        call.getAggregation(),
        call.isDistinct(),
        call.isApproximate(),
        call.ignoreNulls(),
        List.of(),
        newArgs,
        call.filterArg < 0 ? -1 : oldToNew[call.filterArg],
        call.distinctKeys,
        call.collation,
        call.getType(),
        call.getName());
  }

  private record ProjectResult(List<RexNode> exprs, Set<Integer> measureIndices) {}

  private record AggregateRewrite(
      LogicalAggregate aggregate, Map<Integer, Integer> aggIndexRemap) {}

  /**
   * Rewrites a project list, detecting sums of a paired COUNT DISTINCT field and its paired MAX
   * fields and collapsing each into a direct reference to the replacing aggregate output field.
   * Simultaneously records which output positions were collapsed.
   */
  private static final class OuterProjectRewriter {

    private final int groupCount;
    private final Map<Integer, Set<Integer>> pairs;
    private final Map<Integer, Integer> aggIndexRemap;
    private final LogicalAggregate newAggregate;
    private final RexBuilder rexBuilder;

    private OuterProjectRewriter(
        int groupCount,
        Map<Integer, Set<Integer>> pairs,
        AggregateRewrite ar,
        RexBuilder rexBuilder) {
      this.groupCount = groupCount;
      this.pairs = pairs;
      this.aggIndexRemap = ar.aggIndexRemap();
      this.newAggregate = ar.aggregate();
      this.rexBuilder = rexBuilder;
    }

    ProjectResult rewrite(List<RexNode> projectExprs) {
      var result = new ArrayList<RexNode>();
      var measureIndices = new HashSet<Integer>();

      for (int i = 0; i < projectExprs.size(); i++) {
        var expr = projectExprs.get(i);
        var rewritten = tryRewritePlusExpr(expr);
        if (rewritten != null) {
          measureIndices.add(i);
          result.add(rewritten);
        } else {
          result.add(remapInputRefs(expr));
        }
      }
      return new ProjectResult(result, Set.copyOf(measureIndices));
    }

    /**
     * If {@code expr} is a {@code PLUS} of a paired COUNT DISTINCT field and only its paired MAX
     * fields, returns a reference to the replacing output field in the rewritten aggregate. Returns
     * {@code null} otherwise.
     */
    @Nullable
    private RexNode tryRewritePlusExpr(RexNode expr) {
      var addends = new ArrayList<RexInputRef>();
      collectPlusAddends(expr, addends);
      if (addends.size() < 2) return null;

      for (int i = 0; i < addends.size(); i++) {
        // Output fields before groupCount are group keys, not aggregate results.
        int aggIdx = addends.get(i).getIndex() - groupCount;
        if (aggIdx < 0 || !pairs.containsKey(aggIdx)) continue;
        var pairedMaxIndices = pairs.get(aggIdx);
        // The first COUNT DISTINCT addend whose other addends are all its own MAX calls wins; any
        // extra term blocks the collapse.
        if (!allOthersPaired(i, addends, pairedMaxIndices)) continue;
        return rexBuilder.makeInputRef(newAggregate, groupCount + aggIndexRemap.get(aggIdx));
      }
      return null;
    }

    /** Returns {@code true} iff every addend other than {@code cdIndex} is a paired MAX field. */
    private boolean allOthersPaired(
        int cdIndex, List<RexInputRef> addends, Set<Integer> pairedMaxIndices) {
      for (int i = 0; i < addends.size(); i++) {
        if (i == cdIndex) continue;
        // Even a repeated COUNT DISTINCT reference fails here, since it is not among the MAX
        // indices.
        if (!pairedMaxIndices.contains(addends.get(i).getIndex() - groupCount)) return false;
      }
      return true;
    }

    /**
     * Remaps {@link RexInputRef}s that point into the old aggregate output to their new positions.
     */
    private RexNode remapInputRefs(RexNode expr) {
      return expr.accept(
          new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef ref) {
              int idx = ref.getIndex();
              // Group keys keep their positions because the group columns keep their order in the
              // new aggregate.
              if (idx < groupCount) return ref;
              var newAggIdx = aggIndexRemap.get(idx - groupCount);
              // Indices without a mapping are returned as they are.
              if (newAggIdx == null) return ref;
              return rexBuilder.makeInputRef(newAggregate, groupCount + newAggIdx);
            }
          });
    }
  }

  /**
   * Discovers all {@code COUNT(DISTINCT x), MAX(null_indicator(x))} index pairs by analyzing both
   * the outer projection expressions and the inner projection's expressions.
   */
  private static final class DistinctCountPairsFinder {

    private final List<AggregateCall> aggCalls;
    private final int groupCount;
    private final List<RexNode> innerProjections;

    private DistinctCountPairsFinder(
        List<AggregateCall> aggCalls, int groupCount, List<RexNode> innerProjections) {
      this.aggCalls = aggCalls;
      this.groupCount = groupCount;
      this.innerProjections = innerProjections;
    }

    /**
     * Returns a map from paired COUNT DISTINCT aggregate index to the set of paired MAX aggregate
     * indices
     */
    Map<Integer, Set<Integer>> find(List<RexNode> outerExprs) {
      var result = new HashMap<Integer, Set<Integer>>();
      for (var expr : outerExprs) {
        findPairs(expr, result);
      }
      return result;
    }

    private void findPairs(RexNode expr, Map<Integer, Set<Integer>> pairs) {
      var addends = new ArrayList<RexInputRef>();
      collectPlusAddends(expr, addends);
      // A lone reference is not a sum, so it cannot pair a count with an indicator.
      if (addends.size() < 2) return;
      registerNullIndicatorPairs(addends, pairs);
    }

    private void registerNullIndicatorPairs(
        List<RexInputRef> addends, Map<Integer, Set<Integer>> pairs) {
      for (var cdRef : addends) {
        int cdAggIdx = toValidAggIdx(cdRef);
        if (cdAggIdx < 0) continue;
        // Every COUNT DISTINCT in the sum is tried; one registers pairs only when every other
        // addend is one of its MAX null indicators.
        if (!isCountDistinct(aggCalls.get(cdAggIdx))) continue;
        registerMaxPairsFor(cdAggIdx, addends, pairs);
      }
    }

    private void registerMaxPairsFor(
        int cdAggIdx, List<RexInputRef> addends, Map<Integer, Set<Integer>> pairs) {
      var found = new HashSet<Integer>();
      boolean cdSeen = false;
      for (var addend : addends) {
        int aggIdx = toValidAggIdx(addend);
        if (aggIdx == cdAggIdx && !cdSeen) {
          cdSeen = true;
          continue;
        }
        if (aggIdx < 0) return;
        if (!isMaxCall(aggCalls.get(aggIdx))) return;
        if (!isNullIndicatorPair(cdAggIdx, aggIdx)) return;
        found.add(aggIdx);
      }
      if (!found.isEmpty()) pairs.computeIfAbsent(cdAggIdx, k -> new HashSet<>()).addAll(found);
    }

    /** Converts an output field index to a valid aggregate call index, or -1 if out of range. */
    private int toValidAggIdx(RexInputRef ref) {
      int idx = ref.getIndex() - groupCount;
      return (idx >= 0 && idx < aggCalls.size()) ? idx : -1;
    }

    /**
     * Returns {@code true} iff {@code maxAggIdx}'s input column in the inner project has the form
     * {@code CASE(IS_NULL(cdCol), 1, 0)} where {@code cdCol} is the column aggregated by {@code
     * cdAggIdx}.
     */
    private boolean isNullIndicatorPair(int cdAggIdx, int maxAggIdx) {
      var cdCol = innerProjections.get(aggCalls.get(cdAggIdx).getArgList().getFirst());
      var maxCol = innerProjections.get(aggCalls.get(maxAggIdx).getArgList().getFirst());
      if (!(maxCol instanceof RexCall caseCall)) return false;
      if (caseCall.getKind() != SqlKind.CASE) return false;
      var ops = caseCall.getOperands();
      if (ops.size() != 3) return false;
      if (!(ops.getFirst() instanceof RexCall isNullCall)) return false;
      if (isNullCall.getKind() != SqlKind.IS_NULL) return false;
      // The match is structural equality with the count argument's expression, not just the same
      // column index.
      if (isNullCall.getOperands().size() != 1 || !isNullCall.getOperands().getFirst().equals(cdCol))
        return false;
      // Only the exact form with 1 on null and 0 otherwise is accepted; swapped literals do not
      // match.
      return isIntLiteral(ops.get(1), 1) && isIntLiteral(ops.get(2), 0);
    }

    private static boolean isCountDistinct(AggregateCall call) {
      return call.getAggregation().getKind() == SqlKind.COUNT
          && call.isDistinct()
          && call.getArgList().size() == 1;
    }

    private static boolean isMaxCall(AggregateCall call) {
      return call.getAggregation().getKind() == SqlKind.MAX;
    }

    private static boolean isIntLiteral(RexNode node, int expected) {
      if (node instanceof RexLiteral lit) {
        var val = lit.getValue();
        // compareTo ignores scale, so 1 and 1.0 both match.
        return val instanceof BigDecimal bd && bd.compareTo(BigDecimal.valueOf(expected)) == 0;
      }
      return false;
    }
  }

}
