/*
 * Rewrites an inner self-join into a single aggregation over the shared table scan, where one side
 * of the join is a grouped and filtered aggregation joined back on IS NOT DISTINCT FROM. The
 * operand tree built in Config.withOperandFor captures seven nodes. onMatch then requires three
 * things: both join sides read the same TableScan object, every column of the join-side projection
 * appears in the final projection, and both aggregations group by the same fields. It rebuilds the
 * plan as the scan, a projection, one aggregate holding the HAVING-side calls followed by the
 * final calls, the original filter, and a projection that restores the final aggregate's output.
 * The Aggregation and AggregationOutputField records hold grouping and calls by field name so they
 * can be rebuilt on the new input, with FieldNameResolver supplying the output aliases.
 */
package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAggFunction;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Planner rule that removes from a join with "is not distinct" condition.
 *
 * <p>The rule matches the following query parts
 *
 * <pre>{@code
 * SELECT ...
 * FROM ...
 * JOIN (
 *     SELECT ..., SUM(VALUE)
 *     FROM table
 *     GROUP BY ...
 *     HAVING something
 * ) ON (...)
 * ...
 * }</pre>
 *
 * <p>Converted to a single OLAP query.
 */
public class AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule
    extends RelRule<
        AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule.Config>
    implements SubstitutionRule {

  /** Default configuration. */
  public static final AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule.Config
      DEFAULT =
          new ConfigImpl()
              .withOperandFor(
                  Aggregate.class,
                  Project.class,
                  Join.class,
                  Project.class,
                  Filter.class,
                  Aggregate.class,
                  Project.class);

  /** Rule configuration. */
  public interface Config extends RelRule.Config {

    /**
     * Builds the rule from this configuration, so the operand pattern and description set through
     * the with-methods are the ones the rule uses.
     */
    @Override
    default AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule toRule() {
      return new AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule(this);
    }

    /**
     * Pattern :
     *
     * <pre>{@code
     * finalAggregate
     *   finalProject
     *     innerJoin
     *       table
     *       whateverProject (for join condition)
     *         firstFilter
     *           firstAggregate
     *             firstProject
     *               table (same)
     * }</pre>
     */
    default AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule.Config withOperandFor(
        final Class<? extends Aggregate> aggregate,
        final Class<? extends Project> project,
        final Class<? extends Join> innerJoin,
        final Class<? extends Project> joinProject,
        final Class<? extends Filter> filter,
        final Class<? extends Aggregate> joinAggregate,
        final Class<? extends Project> joinAggregateProject) {
      // Operand chain for the aggregated side of the join: a projection over a filter over an
      // aggregate over a projection, whose own input is unconstrained; these four nodes become
      // call.rel(3) to call.rel(6) in onMatch.
      final OperandTransform nestedTableOperand =
          b0 ->
              b0.operand(joinProject)
                  .oneInput(
                      b1 ->
                          b1.operand(filter)
                              .oneInput(
                                  b2 ->
                                      b2.operand(joinAggregate)
                                          .oneInput(
                                              b3 -> b3.operand(joinAggregateProject).anyInputs())));

      // Top of the pattern, giving call.rel(0) to call.rel(2). The join must be INNER and its
      // whole condition must be one IS NOT DISTINCT FROM call, so several comparisons combined
      // with AND have kind AND and do not match. unorderedInputs lets the nested chain match
      // either join input; the other input is only checked in onMatch.
      return withOperandSupplier(
              b0 ->
                  b0.operand(aggregate)
                      .oneInput(
                          b1 ->
                              b1.operand(project)
                                  .oneInput(
                                      b2 ->
                                          b2.operand(innerJoin)
                                              .predicate(
                                                  join ->
                                                      join.getJoinType() == JoinRelType.INNER
                                                          && join.getCondition().getKind()
                                                              == SqlKind.IS_NOT_DISTINCT_FROM)
                                              .unorderedInputs(nestedTableOperand))))
          .as(Config.class);
    }
  }

  /** Mutable implementation of the rule configuration. */
  public static class ConfigImpl implements Config {

    private OperandTransform operandSupplier = Config.super.operandSupplier();
    private String description = "ProjectInnerJoinIsNotDistinctFromRemoveRule";
    private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

    /**
     * Mutates this instance and returns it rather than a copy, so a chain of with-calls, such as
     * the one building DEFAULT, configures one shared object.
     */
    @Override
    public Config withOperandSupplier(final OperandTransform transform) {
      operandSupplier = transform;
      return this;
    }

    @Override
    public Config withDescription(final String description) {
      this.description = description;
      return this;
    }

    @Override
    public Config withRelBuilderFactory(final RelBuilderFactory factory) {
      relBuilderFactory = factory;
      return this;
    }

    @Override
    public OperandTransform operandSupplier() {
      return operandSupplier;
    }

    @Override
    public String description() {
      return description;
    }

    @Override
    public RelBuilderFactory relBuilderFactory() {
      return relBuilderFactory;
    }
  }

  protected AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule(
      final Config config) {
    super(config);
  }

  @Override
  public void onMatch(final RelOptRuleCall call) {
    // The builder comes from the call, so the rebuilt nodes are created through the rule's
    // RelBuilderFactory.
    final RelBuilder relBuilder = call.builder();

    // Indexes follow the depth-first order of the operands in withOperandFor: 0 to 2 on the outer
    // chain, 3 to 6 on the nested chain.
    final Aggregate aggregate = call.rel(0);
    final Project finalProjection = call.rel(1);
    final Join innerJoin = call.rel(2);
    final Project projectFieldForInnerJoinCondition = call.rel(3);
    final Filter filter = call.rel(4);
    final Aggregate aggregateForHavingCondition = call.rel(5);
    final Project innerProjection = call.rel(6);

    // Optional as it can be wrapped inside various relnodes
    final Optional<TableScan> tableScanCandidate = extractInputTableScan(innerJoin);
    // Returning without calling transformTo leaves the plan unchanged; every check below bails out
    // the same way.
    if (tableScanCandidate.isEmpty()) {
      return;
    }
    final TableScan tableScan = tableScanCandidate.get();

    // The innermost projection must also read directly from a table scan, which becomes the scan
    // the rewritten plan starts from.
    final Optional<TableScan> innerJoinedTableCandidate = extractInputTableScan(innerProjection);
    if (innerJoinedTableCandidate.isEmpty()) {
      return;
    }
    final TableScan innerJoinedTableScan = innerJoinedTableCandidate.get();

    // Both sides of the join must read the same table
    if (tableScan != innerJoinedTableScan) {
      // The comparison is by reference, so two separate scan nodes over the same table do not
      // count as the same table.
      return;
    }

    // Every column produced on the nested join side must also appear by name in the final
    // projection, otherwise the rule does not apply.
    final List<String> finalProjectionFieldNames =
        finalProjection.getRowType().getFieldNames();
    for (final String fieldName : projectFieldForInnerJoinCondition.getRowType().getFieldNames()) {
      if (!finalProjectionFieldNames.contains(fieldName)) {
        return;
      }
    }

    final List<String> innerProjectFieldNames =
        innerProjection.getRowType().getFieldNames();
    // Column list for the new projection: the inner projection's columns in their order, then each
    // final projection column not yet listed, so no name repeats; for example inner [a, b, v] and
    // final [a, c] give [a, b, v, c].
    final List<String> rewrittenInnerProjectionFieldNames = new ArrayList<>();
    rewrittenInnerProjectionFieldNames.addAll(innerProjectFieldNames);
    for (final String fieldName : finalProjectionFieldNames) {
      if (!rewrittenInnerProjectionFieldNames.contains(fieldName)) {
        rewrittenInnerProjectionFieldNames.add(fieldName);
      }
    }

    // Group and argument indexes are turned into input column names, so the having aggregate is
    // resolved against the inner projection and the final aggregate against the final projection.
    final Aggregation havingAggregation =
        Aggregation.from(aggregateForHavingCondition, innerProjectFieldNames);
    final Aggregation finalAggregation =
        Aggregation.from(aggregate, finalProjectionFieldNames);

    // The lists are compared element by element, so both aggregates must group by the same names
    // in the same order, since the new aggregate uses this one grouping for both sets of calls.
    if (!finalAggregation.groupByFields().equals(havingAggregation.groupByFields())) {
      return;
    }

    // Push the table scan
    relBuilder.push(tableScan);
    {
      // project with the fields from both aggregations
      final List<RexNode> rewrittenProjectionNodes = new ArrayList<>();
      final List<String> rewrittenProjectedFieldNames = new ArrayList<>();
      // Names are resolved against the pushed table scan, and the inner projection's columns come
      // first in their original order, so the group columns keep the relative order they had under
      // the having aggregate.
      for (final String fieldName : rewrittenInnerProjectionFieldNames) {
        rewrittenProjectionNodes.add(relBuilder.field(fieldName));
        rewrittenProjectedFieldNames.add(fieldName);
      }
      relBuilder.project(rewrittenProjectionNodes, rewrittenProjectedFieldNames);
    }

    {
      // HAVING-side calls go first, so the new aggregate outputs the group fields and then those
      // calls at the same positions as the original having aggregate; this keeps the input
      // references of the reused filter condition valid.
      final List<RelBuilder.AggCall> allAggregations = new ArrayList<>();
      allAggregations.addAll(havingAggregation.toAggCalls(relBuilder));
      allAggregations.addAll(finalAggregation.toAggCalls(relBuilder));
      relBuilder.aggregate(
          relBuilder.groupKey(havingAggregation.groupByFields().toArray(new String[0])),
          allAggregations);
    }

    // The condition is reused unchanged and relies on that layout; the final calls come after
    // every column it refers to.
    relBuilder.filter(filter.getCondition());

    {
      // Project the output fields of the final aggregation
      final List<RexNode> rewrittenFinalProjectionNodes = new ArrayList<>();
      final List<String> rewrittenFinalProjectedFieldNames = new ArrayList<>();
      // Maps each final output column to its position in the combined aggregate: group fields keep
      // their index and final calls are shifted past the having calls; with 2 group fields, 1
      // having call and 2 final calls, outputs 0 and 1 read indexes 0 and 1, outputs 2 and 3 read
      // indexes 3 and 4.
      final List<String> finalOutputFieldNames = finalAggregation.getAllOutputFieldNames();
      final int groupCount = finalAggregation.groupByFields().size();
      final int firstFinalAggIndex =
          groupCount + havingAggregation.aggregationOutputFields().size();
      for (int i = 0; i < finalOutputFieldNames.size(); i++) {
        final int inputIndex = i < groupCount ? i : firstFinalAggIndex + i - groupCount;
        rewrittenFinalProjectionNodes.add(relBuilder.field(inputIndex));
        rewrittenFinalProjectedFieldNames.add(finalOutputFieldNames.get(i));
      }
      relBuilder.project(rewrittenFinalProjectionNodes, rewrittenFinalProjectedFieldNames);
    }

    final RelNode rewrittenNode = relBuilder.build();

    // Finally tell Calcite that this node should replace the initial one in the tree
    call.transformTo(rewrittenNode);
  }

  /** Groupings and aggregations. */
  private record Aggregation(
      List<String> groupByFields, List<AggregationOutputField> aggregationOutputFields) {

    /**
     * Converts the calls in list order with one shared FieldNameResolver, which hands out the
     * aggregate's non-group output names in the same order, so the nth call gets the nth such
     * name.
     */
    public static Aggregation from(final Aggregate aggregate, final List<String> inputFields) {
      final List<String> aggregationFieldNames = aggregate.getRowType().getFieldNames();

      final List<String> groupByFields =
          aggregate.getGroupSet().asList().stream().map(inputFields::get).toList();
      final FieldNameResolver fieldNameResolver =
          new FieldNameResolver(aggregationFieldNames, groupByFields);
      final List<AggregationOutputField> aggregationOutputFields =
          aggregate.getAggCallList().stream()
              .map(
                  aggCall -> AggregationOutputField.from(aggCall, inputFields, fieldNameResolver))
              .toList();
      return new Aggregation(groupByFields, aggregationOutputFields);
    }

    /**
     * Same layout as an Aggregate row type: group fields first, then one column per aggregate
     * call.
     */
    public List<String> getAllOutputFieldNames() {
      return Stream.concat(
              groupByFields.stream(),
              aggregationOutputFields.stream().map(AggregationOutputField::outputFieldName))
          .toList();
    }

    public List<RelBuilder.AggCall> toAggCalls(final RelBuilder relBuilder) {
      return aggregationOutputFields.stream()
          .map(aggOutputField -> aggOutputField.toAggCall(relBuilder))
          .toList();
    }
  }

  private record AggregationOutputField(
      String outputFieldName,
      SqlAggFunction aggFunction,
      List<String> aggregatedFields,
      boolean distinct,
      String filterField) {

    /**
     * Argument and filter indexes point into the aggregate's input, so they are resolved through
     * inputFields; a filterArg below zero means there is no FILTER column and is stored as null.
     */
    public static AggregationOutputField from(
        final AggregateCall aggregateCall,
        final List<String> inputFields,
        final Supplier<String> fieldNameResolver) {
      final List<String> aggregatedFields =
          aggregateCall.getArgList().stream().map(inputFields::get).toList();

      return new AggregationOutputField(
          fieldNameResolver.get(),
          aggregateCall.getAggregation(),
          aggregatedFields,
          aggregateCall.isDistinct(),
          aggregateCall.filterArg >= 0 ? inputFields.get(aggregateCall.filterArg) : null);
    }

    /**
     * Names resolve against the builder's current top node, so this must run after the new
     * projection is pushed; that projection includes every name captured from both projections.
     */
    public RelBuilder.AggCall toAggCall(final RelBuilder relBuilder) {
      final List<RexInputRef> aggFields =
          aggregatedFields.stream().map(relBuilder::field).toList();

      RelBuilder.AggCall aggCall =
          relBuilder.aggregateCall(aggFunction, aggFields).distinct(distinct);
      if (filterField != null) {
        aggCall = aggCall.filter(relBuilder.field(filterField));
      }
      // The alias reuses the original output name.
      return aggCall.as(outputFieldName);
    }
  }

  /**
   * Stateful supplier whose index only moves forward, so one instance serves the calls of exactly
   * one aggregate, in order.
   */
  private static class FieldNameResolver implements Supplier<String> {

    private final List<String> aggregationFieldNames;
    private final List<String> groupByFields;

    private int index = 0;

    /**
     * @param aggregationFieldNames complete list of fields in an aggregation node
     * @param groupByFields list of group by fields among the fields of the aggregation node
     */
    public FieldNameResolver(
        final List<String> aggregationFieldNames, final List<String> groupByFields) {
      this.groupByFields = groupByFields;
      this.aggregationFieldNames = aggregationFieldNames;
    }

    @Override
    public String get() {
      // Each call returns the next field that is not a group by field
      String candidate;
      // Skips group by names; with fields [region, year, total, n] and group by [region, year],
      // the first call returns total and the second returns n.
      do {
        candidate = aggregationFieldNames.get(index++);
      } while (groupByFields.contains(candidate));

      return candidate;
    }
  }

  /**
   * Tells the planner to prune the matched node once this rule has produced its replacement.
   */
  @Override
  public boolean autoPruneOld() {
    return true;
  }

  /**
   * Only the node's direct inputs are inspected, never deeper descendants; an empty result makes
   * onMatch leave the plan unchanged.
   */
  private static Optional<TableScan> extractInputTableScan(final RelNode node) {
    // Only the first input that resolves to a table scan is returned; inputs are unwrapped with
    // CalciteNodeUtil.toActualInput first.
    return node.getInputs().stream()
        .map(CalciteNodeUtil::toActualInput)
        .filter(TableScan.class::isInstance)
        .map(TableScan.class::cast)
        .findFirst();
  }
}
