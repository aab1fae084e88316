package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.AtotiAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Rule that removes redundant aggregations that Calcite could introduce.
 *
 * <p>Aggregate calls applied to the same table fields, such as {@code SUM0(x)} and {@code MAX(x)}, or
 * {@code FIRST_VALUE} rewritten as {@code MIN} when the column is the key of the group, are merged
 * into a single call, and a projection restores the original columns. Calls on computed columns are
 * merged only when identical.
 */
public class HandleMultipleAggregateCallsOnSameFieldRule extends RelRule<RelRule.Config>
		implements SubstitutionRule {

	protected HandleMultipleAggregateCallsOnSameFieldRule(Config config) {
		super(config);
	}

	/** Default config. */
	public static final Config DEFAULT = new ConfigImpl()
			.withOperandSupplier(b -> b.operand(Aggregate.class).anyInputs());

	@Override
	public void onMatch(RelOptRuleCall call) {
		final Aggregate aggregate = (Aggregate) call.rel(0);
		final List<AggregateCall> aggCalls = aggregate.getAggCallList();

		// The rule does not apply when there is a count on a measure or a distinct aggregation
		for (AggregateCall aggCall : aggCalls) {
			// A single count on a measure or distinct call vetoes the whole aggregate, even if
			// other calls could be merged.
			if (AtotiAggregate.isCountOnMeasure(aggCall) || aggCall.isDistinct()) {
				return;
			}
		}

		// Create two structures for the deduplication:
		// - unique calls, the aggregate calls to do
		// - dedup index: index in the unique calls to get to the column corresponding to an aggCall
		// The indirection is necessary to know where are the duplicated column names in the check below
		final Map<Object, Integer> fieldToOutputIndex = new HashMap<>();
		final List<AggregateCall> deduplicatedCalls = new ArrayList<>();
		final int[] outputIndices = new int[aggCalls.size()];
		for (int i = 0; i < aggCalls.size(); i++) {
			final AggregateCall aggCall = aggCalls.get(i);
			// Calls on columns read straight from the table are keyed only by their argument list,
			// so SUM0(x) and MAX(x) share one slot and the first call seen on those arguments wins.
			// For calls [SUM0($1), MAX($1), MAX($2)] this gives outputIndices = [0, 0, 1]. Calls on
			// computed columns, such as the results of an aggregating subquery, are merged only when
			// identical.
			final Object key = aggCall.getArgList().stream().allMatch(arg -> isTableColumn(aggregate.getInput(), arg))
					? aggCall.getArgList()
					: aggCall;
			final Integer outputIndex = fieldToOutputIndex.get(key);
			if (outputIndex == null) {
				outputIndices[i] = deduplicatedCalls.size();
				fieldToOutputIndex.put(key, deduplicatedCalls.size());
				deduplicatedCalls.add(aggCall);
			} else {
				// The argList (fields) of aggCall match another call
				// We reuse the output of the previous aggregate call
				outputIndices[i] = outputIndex;
			}
		}

		// Fewer unique calls than inputs means at least one call shared its argument list with an
		// earlier one; equal sizes means no change and firing again would loop.
		if (deduplicatedCalls.size() == aggCalls.size()) {
			// Everything is fine, we have no duplicated fields, so we return and don't fire again
			return;
		}

		// Build the new aggregate
		final RelBuilder relBuilder = call.builder();
		// The new aggregate reads the same input with the same group set and grouping sets, so
		// only the aggregate columns move.
		relBuilder.push(aggregate.getInput());
		final RelNode deduplicatedAggregate = relBuilder
				.aggregate(
						relBuilder.groupKey(aggregate.getGroupSet(), aggregate.getGroupSets()),
						deduplicatedCalls)
				.build();

		// At this point, we have the same values as the initial aggregate but in a deduplicated manner

		// We must now construct a new project to fix the result
		// The index of the grouping fields (e.g. todate) and the deduplicated aggregate is unchanged
		// But, for an aggregate call in position X of the aggregate,
		// its column can be found in the new aggregate at OFFSET + outputIndices[X].
		// In most cases, this project will be almost identity.
		var project =
				buildProjectForAggregationsDuplications(
						relBuilder.getRexBuilder(), deduplicatedAggregate, aggregate, outputIndices);
		// Field names are taken from the original row type, so the replacement keeps the original
		// column names and count.
		call.transformTo(project);
	}

	/**
	 * The replaced aggregate is pruned from the planner once the projection is registered.
	 */
	@Override
	public boolean autoPruneOld() {
		return true;
	}

	/** Whether the column is read straight from a table scan, through projections and filters. */
	private static boolean isTableColumn(final RelNode rel, final int column) {
		final RelNode node = rel instanceof RelSubset subset ? subset.getOriginal() : rel;
		return node instanceof TableScan
				|| node instanceof Filter filter && isTableColumn(filter.getInput(), column)
				|| node instanceof Project project && project.getProjects().get(column) instanceof RexInputRef ref
						&& isTableColumn(project.getInput(), ref.getIndex());
	}

	private static RelNode buildProjectForAggregationsDuplications(
			RexBuilder rexBuilder,
			RelNode deduplicatedAggregate,
			Aggregate originalAggregate,
			int[] outputIndices) {
		// With two group keys and outputIndices [0, 0, 1], the aggregate columns map to inputs 2,
		// 2 and 3.
		final int groupCount = originalAggregate.getGroupCount();
		final List<RexNode> projectNodes = new ArrayList<>();
		// We build the project part by part
		// First $group keys and $groupid are left unchanged
		for (int i = 0; i < groupCount; i++) {
			// Group columns keep their positions because the deduplicated aggregate uses the same
			// group key.
			projectNodes.add(rexBuilder.makeInputRef(deduplicatedAggregate, i));
		}
		// Then the aggregation nodes
		for (int i = 0; i < outputIndices.length; i++) {
			final RelDataType originalType =
					originalAggregate.getRowType().getFieldList().get(groupCount + i).getType();
			// Each reference keeps the original call's type rather than the type of the merged
			// call it now reads.
			projectNodes.add(rexBuilder.makeInputRef(originalType, groupCount + outputIndices[i]));
		}
		return LogicalProject.create(
				deduplicatedAggregate,
				List.of(),
				projectNodes,
				originalAggregate.getRowType().getFieldNames(),
				Set.of());
	}

	public interface Config extends RelRule.Config {
		@Override
		default HandleMultipleAggregateCallsOnSameFieldRule toRule() {
			return new HandleMultipleAggregateCallsOnSameFieldRule(this);
		}
	}

	@Getter
	@Accessors(fluent = true)
	public static class ConfigImpl implements Config {
		private OperandTransform operandSupplier = Config.super.operandSupplier();
		private String description = HandleMultipleAggregateCallsOnSameFieldRule.class.getSimpleName();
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
