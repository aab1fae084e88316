package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;
import com.ixdaro.activepivot.sql.private_.calcite.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.calcite.adapter.enumerable.EnumerableCalc;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Moves a filter referencing a measure back above the aggregate.
 *
 * <p>The rule matches an aggregate over a projection of plain columns over a filter that references
 * a measure. Columns referenced by the filter that are not group keys are appended to the
 * projection and carried through the aggregate with {@code ANY_VALUE}. The filter condition is
 * remapped onto the aggregate output and applied by an {@link EnumerableCalc} which also trims the
 * extra columns.
 *
 * <pre>{@code
 * Aggregate(k1, MIN(m1))
 *   Project(k1, m1)
 *     Filter(m2 = 'Fail')
 *       Scan
 * }</pre>
 *
 * <p>becomes:
 *
 * <pre>{@code
 * EnumerableCalc(k1, MIN(m1), condition: ANY_VALUE(m2) = 'Fail')
 *   Aggregate(k1, MIN(m1), ANY_VALUE(m2))
 *     Project(k1, m1, m2)
 *       Scan
 * }</pre>
 */
public class LiftMeasureFilterAboveAggregateRule extends ConverterRule {

	/** Default configuration. */
	public static final Config DEFAULT =
			Config.INSTANCE
					.withConversion(
							LogicalAggregate.class,
							LiftMeasureFilterAboveAggregateRule::triggersRule,
							Convention.NONE,
							EnumerableConvention.INSTANCE,
							LiftMeasureFilterAboveAggregateRule.class.getSimpleName())
					.withRuleFactory(LiftMeasureFilterAboveAggregateRule::new);

	protected LiftMeasureFilterAboveAggregateRule(final Config config) {
		super(config);
	}

	/**
	 * Checks the pattern of the matched rule.
	 *
	 * @param aggregate The {@link LogicalAggregate}.
	 * @return {@code true} if the rule should be applied for this aggregate.
	 */
	private static boolean triggersRule(final Aggregate aggregate) {
		final RelNode child = CalciteNodeUtil.toActualInput(aggregate.getInput());
		// Only a project made entirely of input references qualifies, because the rewrite maps
		// each project position back to one scan column.
		if (child instanceof Project project
				&& project.getProjects().stream().allMatch(RexInputRef.class::isInstance)) {
			final RelNode filterNode = CalciteNodeUtil.toActualInput(project.getInput());
			if (filterNode instanceof Filter filter) {
				return FilterUtil.referencesMeasure(filter);
			}
		}
		return false;
	}

	@Override
	public RelNode convert(final RelNode rel) {
		final LogicalAggregate aggregate = (LogicalAggregate) rel;
		final LogicalProject project = (LogicalProject) CalciteNodeUtil.toActualInput(aggregate.getInput());
		final LogicalFilter filter = (LogicalFilter) CalciteNodeUtil.toActualInput(project.getInput());
		final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();

		// Build mapping: scan index -> project output position
		final Map<Integer, Integer> scanToProject = new HashMap<>();
		for (int j = 0; j < project.getProjects().size(); j++) {
			// If the project repeats a scan column, the later position overwrites the earlier one
			// in this map.
			scanToProject.put(((RexInputRef) project.getProjects().get(j)).getIndex(), j);
		}

		// Find scan columns referenced by the filter that are not group keys
		final List<Integer> extraScanColumns =
				RelOptUtil.InputFinder.bits(filter.getCondition()).asList().stream()
						.filter(i -> !scanToProject.containsKey(i) || !aggregate.getGroupSet().get(scanToProject.get(i)))
						.sorted()
						.toList();

		// Build extended project: original + missing filter columns
		final int origProjectSize = project.getProjects().size();
		final List<RexNode> extendedExprs = new ArrayList<>(project.getProjects());
		final List<String> extendedNames = new ArrayList<>(project.getRowType().getFieldNames());
		for (final int idx : extraScanColumns) {
			extendedExprs.add(rexBuilder.makeInputRef(filter.getInput(), idx));
			extendedNames.add("$filter_" + idx);
		}

		final LogicalProject extendedProject =
				LogicalProject.create(
						filter.getInput(), project.getHints(), extendedExprs, extendedNames, Set.of());

		// Build extended aggregate: original + ANY_VALUE for each missing filter column
		final List<AggregateCall> extendedAggCalls = new ArrayList<>(aggregate.getAggCallList());
		for (int k = 0; k < extraScanColumns.size(); k++) {
			final int extProjIdx = origProjectSize + k;
			// ANY_VALUE can return null, so the result type is made nullable whatever the column
			// type is.
			final RelDataType extraType =
					rexBuilder.getTypeFactory().createTypeWithNullability(extendedExprs.get(extProjIdx).getType(), true);
			extendedAggCalls.add(
					AggregateCall.create(
							SqlStdOperatorTable.ANY_VALUE,
							false,
							false,
							false,
							List.of(),
							List.of(extProjIdx),
							-1,
							null,
							RelCollations.EMPTY,
							extraType,
							"$filter_agg_" + k));
		}

		// The group sets of the original aggregate are kept.
		final LogicalAggregate extendedAggregate =
				LogicalAggregate.create(
						extendedProject,
						aggregate.getHints(),
						aggregate.getGroupSet(),
						aggregate.getGroupSets(),
						extendedAggCalls);

		// Scan index -> extended project output index
		final Map<Integer, Integer> extendedScanToProject = new HashMap<>(scanToProject);
		for (int k = 0; k < extraScanColumns.size(); k++) {
			extendedScanToProject.put(extraScanColumns.get(k), origProjectSize + k);
		}

		// Project output index -> aggregate output index
		final Map<Integer, Integer> projToAggOutput = new HashMap<>();
		final List<Integer> groupFields = aggregate.getGroupSet().asList();
		// Group keys are filled in first.
		for (int k = 0; k < groupFields.size(); k++) {
			projToAggOutput.put(groupFields.get(k), k);
		}
		// Only the ANY_VALUE calls are mapped, so every filter column that is not a group key
		// reads its ANY_VALUE output column.
		for (int k = aggregate.getAggCallList().size(); k < extendedAggCalls.size(); k++) {
			for (final int argIdx : extendedAggCalls.get(k).getArgList()) {
				projToAggOutput.put(argIdx, groupFields.size() + k);
			}
		}

		// Remap filter condition: scan index -> aggregate output index
		final RexNode remappedCondition =
				filter
						.getCondition()
						.accept(
								new RexShuttle() {
									@Override
									public RexNode visitInputRef(final RexInputRef inputRef) {
										// Indices found in neither map are passed through
										// unchanged.
										final int projIdx =
												extendedScanToProject.getOrDefault(inputRef.getIndex(), inputRef.getIndex());
										final int aggOutputIdx = projToAggOutput.getOrDefault(projIdx, projIdx);
										return rexBuilder.makeInputRef(extendedAggregate, aggOutputIdx);
									}
								});

		final RelNode input = convert(extendedAggregate, EnumerableConvention.INSTANCE);

		final int origAggOutputSize =
				aggregate.getGroupCount() + aggregate.getAggCallList().size();
		// The Calc keeps only the original group and call columns, so the ANY_VALUE columns never
		// reach the output.
		final List<RexNode> trimmingProjection =
				IntStream.range(0, origAggOutputSize)
						.<RexNode>mapToObj(i -> rexBuilder.makeInputRef(input, i))
						.toList();

		final RelTraitSet traitSet = rel.getTraitSet().replace(EnumerableConvention.INSTANCE);
		final RexProgram program =
				RexProgram.create(
						input.getRowType(), trimmingProjection, remappedCondition, aggregate.getRowType(), rexBuilder);

		return new EnumerableCalc(rel.getCluster(), traitSet, input, program);
	}
}
