package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.AtotiProject;
import com.ixdaro.activepivot.sql.private_.calcite.CalciteNodeUtil;

import org.apache.calcite.adapter.enumerable.EnumerableCalc;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexProgram;
import org.jspecify.annotations.Nullable;

/**
 * This rule converts a {@link LogicalProject} into an enumerable projection. Internally, Calcite has
 * an {@link EnumerableCalc} node that can do enumerable projections. This node can also keep
 * filters. This rule is a ConverterRule which is part of Calcite's convention mechanism. This means
 * that it will convert nodes from one convention into nodes in another convention(in this case,
 * from NONE to ENUMERABLE).
 *
 * <p>The created node is a {@link CustomEnumerableCalc}, which overrides {@link
 * EnumerableCalc#computeSelfCost(RelOptPlanner, RelMetadataQuery)}. The explanation of this change
 * is in the {@link CustomEnumerableCalc#computeSelfCost} method.
 */
public class SplitProjectEnumerableCalcRule extends ConverterRule {

	/**
	 * The configuration of the rule. It is used by Calcite to create the rule and check which
	 * "super-class" rule should be applied.
	 */
	public static final Config DEFAULT =
			Config.INSTANCE
					.withConversion(
							LogicalProject.class,
							Convention.NONE,
							EnumerableConvention.INSTANCE,
							"SplitProjectEnumerableCalcRule")
					.withRuleFactory(SplitProjectEnumerableCalcRule::new);

	/**
	 * Instances are meant to come from DEFAULT, whose rule factory calls this constructor.
	 */
	protected SplitProjectEnumerableCalcRule(Config config) {
		super(config);
	}

	@Override
	public RelNode convert(RelNode rel) {
		// The cast holds because DEFAULT registers this rule only for LogicalProject nodes in the
		// NONE convention.
		LogicalProject project = (LogicalProject) rel;

		/* The conversion rule needs to provide its output trait set.
		 * In practice, this is achieved by replacing the convention of the project's trait set. */
		RelTraitSet traitSet = project.getTraitSet().replace(EnumerableConvention.INSTANCE);

		/* The input's traitset needs to be ENUMERABLE too. */
		RelNode input = convert(project.getInput(), EnumerableConvention.INSTANCE);

		/* A Calc node keeps its projections inside a RexProgram, which can be obtained via a call
		 * to "create".*/
		RexProgram program =
				RexProgram.create(
						input.getRowType(),
						project.getProjects(),
						null,
						project.getRowType(),
						project.getCluster().getRexBuilder());
		// The program carries no condition, so this calc only projects. Returning the custom
		// subclass is what brings in the cost override.
		return new CustomEnumerableCalc(project.getCluster(), traitSet, input, program);
	}

	/**
	 * Enumerable projections must happen in conjunction with our own {@link AtotiProject}. To do
	 * this, we have a custom enumerable projection("calc") operator. The sole purpose of this
	 * custom operator is to obtain a modified "self cost".
	 */
	public static class CustomEnumerableCalc extends EnumerableCalc {

		/**
		 * The arguments go straight to EnumerableCalc, and only the self cost differs. The program
		 * must match the input's row type, as convert builds it.
		 */
		public CustomEnumerableCalc(
				RelOptCluster cluster, RelTraitSet traits, RelNode child, RexProgram program) {
			super(cluster, traits, child, program);
		}

		/**
		 * Marks an enumerable projection as "impossible" if there is no {@link AtotiProject} among
		 * its children. This makes sure that we are not replacing our {@link AtotiProject} with an
		 * {@link EnumerableCalc} fully (without keeping the {@link AtotiProject}).
		 *
		 * <p>In other words, we have to make sure that our {@link AtotiProject} lives on after its
		 * conversion to enumerable.
		 *
		 * @param planner the planner
		 * @param mq metadata query
		 * @return the self cost of the enumerable projection node, if there is an {@link AtotiProject}
		 *     among its children. If not, return an infinite cost (an "impossible" cost to Calcite's
		 *     optimizer).
		 */
		@Override
		public @Nullable RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
			// The check also succeeds when the AtotiProject lies deeper than the direct input,
			// because the search recurses through every input.
			if (hasAtotiProjectChild(this)) {
				return super.computeSelfCost(planner, mq);
			} else {
				// An infinite cost makes the planner drop this alternative. The plan must then
				// keep an AtotiProject below the enumerable projection, so the rule cannot erase
				// it.
				return planner.getCostFactory().makeInfiniteCost();
			}
		}

		/**
		 * Recursively searches the children of a node for an {@link AtotiProject}.
		 *
		 * @param relNode the node whose children thee search happens
		 * @return true if there is an {@link AtotiProject} among the children, false otherwise
		 */
		private static boolean hasAtotiProjectChild(RelNode relNode) {
			// A node that is itself an AtotiProject counts, so the first call passes the calc
			// itself. The calc is never an AtotiProject, so the answer rests on its inputs.
			if (relNode instanceof AtotiProject) {
				return true;
			}
			// Inputs pass through CalciteNodeUtil::toActualInput before the check, so the search
			// runs on the converted child nodes rather than their wrappers. A node with no inputs
			// that is not an AtotiProject yields false.
			return relNode.getInputs().stream()
					.map(CalciteNodeUtil::toActualInput)
					.anyMatch(CustomEnumerableCalc::hasAtotiProjectChild);
		}
	}
}
