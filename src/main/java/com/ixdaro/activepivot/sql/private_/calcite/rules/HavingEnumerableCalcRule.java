package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;

import java.util.List;

import org.apache.calcite.adapter.enumerable.EnumerableCalc;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexProgram;

/**
 * Rule that converts a {@link LogicalFilter} that corresponds to a HAVING clause in sql to an
 * {@link EnumerableCalc}.
 */
public class HavingEnumerableCalcRule extends ConverterRule {

	/** Default configuration. */
	public final static Config DEFAULT = Config.INSTANCE
			.withConversion(
					LogicalFilter.class,
					HavingEnumerableCalcRule::triggersHavingRule,
					Convention.NONE,
					EnumerableConvention.INSTANCE,
					"HavingEnumerableCalcRule"
			).withRuleFactory(HavingEnumerableCalcRule::new);

	/**
	 * Constructor.
	 */
	protected HavingEnumerableCalcRule(final Config config) {
		super(config);
	}

	@Override
	public RelNode convert(final RelNode rel) {
		final LogicalFilter filter = (LogicalFilter) rel;
		final RelTraitSet traitSet = filter.getTraitSet().replace(EnumerableConvention.INSTANCE);
		// HAVING only has a  filter that we can convert directly into a filter
		final RelNode filterInput = CalciteNodeUtil.toActualInput(filter.getInput());
		final RelNode actualInput;
		final List<? extends RexNode> projections;

		// The project's expressions are reused as the Calc projections, so they must reference the
		// aggregate output directly.
		if (filterInput instanceof Project projectInput) {
			// Our filter has a projector underneath as it filters the HAVING as well as SELECT over the aggregate
			actualInput = CalciteNodeUtil.toActualInput(projectInput.getInput());
			projections = projectInput.getProjects();
		} else {
			actualInput = filterInput;
			// Avoid producing intermediate Calcs as it is just one more useless tree level
			projections = generateIdentityProjection(filterInput);
		}

		// Only the node under the project is converted, so the project and the filter are folded
		// into one Calc instead of two levels.
		final RelNode input = convert(actualInput, EnumerableConvention.INSTANCE);
		// The condition is rewritten over the project's input when there is one, so that, like the
		// projections, it reads the converted input.
		final RexProgram program =
				RexProgram.create(
						input.getRowType(),
						projections,
						filterInput instanceof Project havingProject
								? RelOptUtil.pushPastProject(filter.getCondition(), havingProject)
								: filter.getCondition(),
						filterInput.getRowType(),
						filter.getCluster().getRexBuilder()
				);
		return new EnumerableCalc(filter.getCluster(), traitSet, input, program);
	}

	private static boolean triggersHavingRule(final Filter filterInput) {
		// The rule only fires when an aggregate sits directly under the filter or under a single
		// project under it; other filters are left to the standard rules.
		final RelNode child = CalciteNodeUtil.toActualInput(filterInput.getInput());
		// If HAVING has no projection over the aggregate, the filter input is directly the aggregate
		return child instanceof Aggregate ||
				// or if the filter has a projection over the aggregate fields
				(
						child instanceof Project project
								&&
								// then we need to make sure that the aggregate lies under the project
								CalciteNodeUtil.toActualInput(project.getInput()) instanceof Aggregate
				);
	}

	/**
	 * Generates an identity projection on a rel node
	 *
	 * @param input Input node.
	 * @return A list of {@link RexNode nodes} corresponding to an identity projection.
	 */
	private static List<? extends RexNode> generateIdentityProjection(final RelNode input) {
		// One input reference per field, in order, so the Calc output row matches its input row.
		return input.getRowType().getFieldList().stream()
				.map(f -> input.getCluster().getRexBuilder().makeInputRef(input, f.getIndex()))
				.toList();
	}
}
