package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Lifts a {@code CAST} of a GROUP BY key above the {@link LogicalAggregate} when the cast is
 * <em>injective</em>: no two distinct source values map to equal target values, so grouping on the
 * cast output produces the same groups as grouping on the source. An injective cast can therefore
 * be applied <em>after</em> aggregation instead of before, leaving the aggregation input on the raw
 * columns.
 *
 * <p>For example:
 *
 * <pre>{@code
 * LogicalAggregate(group = {0, 1}, agg = {MAX($2)})
 *   LogicalProject(CAST($0 AS VARCHAR), CAST($1 AS BIGINT), $2)
 * }</pre>
 *
 * <p>becomes:
 *
 * <pre>{@code
 * LogicalProject(CAST($0 AS VARCHAR), CAST($1 AS BIGINT), $2)
 *   LogicalAggregate(group = {0, 1}, agg = {MAX($2)})
 *     LogicalProject($0, $1, $2)
 * }</pre>
 *
 * <p>Only aggregates with a single grouping set are handled, and group keys that are also arguments
 * of an aggregate call are left unchanged.
 */
public class LiftGroupKeyCastAboveAggregateRule extends RelRule<RelRule.Config>
		implements SubstitutionRule {

	public static final Config DEFAULT =
			new ConfigImpl()
					.withOperandSupplier(b0 -> b0.operand(LogicalAggregate.class).anyInputs());

	/**
	 * Widening casts from a source type to target types for which no two distinct source values map
	 * to equal target values, so they are safe to lift above the aggregate. Casts to character types
	 * are handled separately in {@link #isInjectiveCast(RexCall)}.
	 */
	private static final Map<SqlTypeName, Set<SqlTypeName>> INJECTIVE_WIDENING_TARGETS =
			Map.of(
					SqlTypeName.INTEGER, Set.of(SqlTypeName.BIGINT),
					SqlTypeName.REAL, Set.of(SqlTypeName.DOUBLE),
					SqlTypeName.DATE, Set.of(SqlTypeName.TIMESTAMP));

	protected LiftGroupKeyCastAboveAggregateRule(final Config config) {
		super(config);
	}

	@Override
	public void onMatch(final RelOptRuleCall call) {
		final LogicalAggregate aggregate = call.rel(0); // The `call` is defined by the `config`
		// Lifting a cast across several grouping sets is not attempted, so only plain GROUP BY is
		// rewritten.
		if (aggregate.getGroupSets().size() > 1) {
			// Cube / grouping sets are not handled
			return;
		}
		final RelNode input = CalciteNodeUtil.toActualInput(aggregate.getInput());
		if (!(input instanceof LogicalProject project)) {
			// Without a project below the aggregate there is no cast to lift
			return;
		}

		final Map<Integer, RexCall> castGroupKeys = findCastGroupKeys(aggregate, project);
		if (castGroupKeys.isEmpty()) {
			return;
		}

		final LogicalAggregate rawAggregate = buildRawAggregate(aggregate, project, castGroupKeys);
		final LogicalProject outerProject = buildOuterProject(aggregate, rawAggregate, castGroupKeys);

		call.transformTo(outerProject);
	}

	private static Map<Integer, RexCall> findCastGroupKeys(
			final LogicalAggregate aggregate, final LogicalProject project) {
		final Set<Integer> aggCallArgs =
				aggregate.getAggCallList().stream()
						.flatMap(aggCall -> aggCall.getArgList().stream())
						.collect(Collectors.toSet());

		// Insertion order is kept so the keys are visited in group key order.
		final Map<Integer, RexCall> castGroupKeys = new LinkedHashMap<>();
		for (final int groupKey : aggregate.getGroupSet().asList()) {
			// Group keys also used as arguments of an aggregate call are left unchanged
			if (aggCallArgs.contains(groupKey)) {
				// Removing a cast here would also change the value the aggregate call receives, so
				// such keys keep their cast.
				continue;
			}
			// Group keys index the project output, so the expression at that position is the one
			// being grouped on.
			final RexNode expr = project.getProjects().get(groupKey);
			if (expr instanceof RexCall castCall
					&& castCall.getKind() == SqlKind.CAST
					// Only casts applied directly to a column
					&& castCall.getOperands().getFirst() instanceof RexInputRef
					&& isInjectiveCast(castCall)) {
				castGroupKeys.put(groupKey, castCall);
			}
		}
		return castGroupKeys;
	}

	/**
	 * Returns true when the cast is injective: no two distinct source values map to equal target
	 * values, so GROUP BY on the cast result produces the same partition as GROUP BY on the source
	 * column.
	 *
	 * @param cast the cast instruction to verify
	 * @return whether the cast is injective and can be lifted above the aggregate
	 */
	private static boolean isInjectiveCast(RexCall cast) {
		final RelDataType sourceType = cast.getOperands().getFirst().getType();
		final RelDataType targetType = cast.getType();
		final SqlTypeName targetTypeName = targetType.getSqlTypeName();

		// A cast to a character type is accepted only with precision -1; any fixed length could
		// truncate values and merge groups.
		if (SqlTypeName.CHAR_TYPES.contains(targetTypeName)) {
			// A character type without precision limit (precision == -1) does not truncate the value,
			// anything else could truncate the input value
			return targetType.getPrecision() == -1;
		}

		// Source types absent from the map yield an empty set, so their casts are never lifted.
		return INJECTIVE_WIDENING_TARGETS
				.getOrDefault(sourceType.getSqlTypeName(), Set.of())
				.contains(targetTypeName);
	}

	/**
	 * Builds the inside aggregate that has the raw columns instead of the casted ones.
	 *
	 * @param aggregate the original aggregate before the cast treatment
	 * @param project the projection below the original aggregate
	 * @param castGroupKeys the casts to remove inside the aggregate
	 * @return the aggregate with no casts on its group keys
	 */
	private static LogicalAggregate buildRawAggregate(
			final LogicalAggregate aggregate,
			final LogicalProject project,
			final Map<Integer, RexCall> castGroupKeys) {
		final List<RexNode> rawProjectExprs = new ArrayList<>(project.getProjects());
		// Only the chosen group key positions are replaced by the cast's column reference; every
		// other expression and the field names stay as they were.
		castGroupKeys.forEach(
				(idx, cast) -> rawProjectExprs.set(idx, cast.getOperands().getFirst()));

		final LogicalProject rawProject =
				LogicalProject.create(
						project.getInput(),
						project.getHints(),
						rawProjectExprs,
						project.getRowType().getFieldNames(),
						Set.of());

		// The aggregate keeps the same group set and calls, so its output positions match the
		// original aggregate.
		return LogicalAggregate.create(
				rawProject,
				aggregate.getHints(),
				aggregate.getGroupSet(),
				aggregate.getGroupSets(),
				aggregate.getAggCallList());
	}

	/**
	 * Builds the outside projection that casts the values of the raw columns.
	 *
	 * @param aggregate the original aggregate before the cast treatment
	 * @param rawAggregate the aggregate that has the raw columns
	 * @param castGroupKeys the casted columns
	 * @return the outer projection that casts the raw columns
	 */
	private static LogicalProject buildOuterProject(
			final LogicalAggregate aggregate,
			final LogicalAggregate rawAggregate,
			final Map<Integer, RexCall> castGroupKeys) {
		final RexBuilder rexBuilder = aggregate.getCluster().getRexBuilder();
		final List<Integer> groupKeyList = aggregate.getGroupSet().asList();

		final List<RexNode> outerProjectExprs = new ArrayList<>();
		for (int i = 0; i < rawAggregate.getRowType().getFieldCount(); i++) {
			final RexNode fieldRef = rexBuilder.makeInputRef(rawAggregate, i);
			// The first outputs follow the group keys in ascending order, so output i is group key
			// groupKeyList.get(i); later outputs are aggregate calls and are never cast.
			final RexCall cast = i < groupKeyList.size() ? castGroupKeys.get(groupKeyList.get(i)) : null;
			// Re-applying the cast type restores the original row type above the raw aggregate.
			outerProjectExprs.add(cast == null ? fieldRef : rexBuilder.makeCast(cast.getType(), fieldRef));
		}
		return LogicalProject.create(
				rawAggregate, List.of(), outerProjectExprs, aggregate.getRowType().getFieldNames(), Set.of());
	}

	@Override
	public boolean autoPruneOld() {
		return true;
	}

	public interface Config extends RelRule.Config {
		@Override
		default LiftGroupKeyCastAboveAggregateRule toRule() {
			return new LiftGroupKeyCastAboveAggregateRule(this);
		}
	}

	@Getter
	@Accessors(fluent = true)
	public static class ConfigImpl implements Config {
		private OperandTransform operandSupplier = Config.super.operandSupplier();
		private String description = LiftGroupKeyCastAboveAggregateRule.class.getSimpleName();
		private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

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
	}
}
