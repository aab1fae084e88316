package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.hint.RelHint;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.jspecify.annotations.Nullable;

public class AtotiProject extends Project implements AtotiRel {

	/**
	 * Creates an {@link AtotiProject}.
	 */
	public AtotiProject(RelOptCluster cluster, RelTraitSet traitSet, List<RelHint> hints, RelNode input,
						List<? extends RexNode> projects, RelDataType rowType) {
		super(cluster, traitSet, hints, input, projects, rowType, Set.of());

		assert getConvention() == CONVENTION;
		assert getConvention() == input.getConvention();
	}

	@Override
	public Project copy(RelTraitSet relTraitSet,
						RelNode input,
						List<RexNode> projects,
						RelDataType relDataType) {
		return new AtotiProject(getCluster(), relTraitSet, hints, input, projects, relDataType);
	}

	/**
	 * The cost is infinite if there is a project in the input or if the input is null.
	 * The cost is 0 otherwise.
	 */
	@Override
	public @Nullable RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
		// Only the lowest project in the subtree is free; stacked projects get infinite cost.
		if (!hasNullInput() && countProjectChildren(this) <= 1) {
			return planner.getCostFactory().makeZeroCost();
		}

		return planner.getCostFactory().makeInfiniteCost();
	}

	private static int countProjectChildren(final RelNode relNode) {
		int count = 0;
		if (relNode instanceof Project) {
			count = 1;
		}
		for (final RelNode input : relNode.getInputs()) {
			// Counts through wrappers by resolving each input to its actual node.
			count += countProjectChildren(CalciteNodeUtil.toActualInput(input));
		}
		return count;
	}

	/**
	 * Is the input of this node null?
	 *
	 * @return true if the actual input of this node is null
	 */
	private boolean hasNullInput() {
		return CalciteNodeUtil.toActualInput(input) == null;
	}
}
