/*
 * Carries a row limit as optional offset and fetch expressions above one input, which AtotiEngine
 * later reads as integers. The planner costs this node at zero only when a fetch is set, so plans
 * keeping an AtotiLimit without fetch are priced out.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;

import lombok.Getter;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.jspecify.annotations.Nullable;

public class AtotiLimit extends SingleRel implements AtotiRel {

	/**
	 * Null means no rows are skipped; AtotiEngine then uses an offset of 0.
	 */
	private final @Nullable RexNode offset;
	@Getter
	private final @Nullable RexNode fetch;

	/**
	 * Creates an AtotiLimit.
	 */
	public AtotiLimit(RelOptCluster cluster, RelTraitSet traitSet, RelNode input,
					  @Nullable RexNode offset, @Nullable RexNode fetch) {
		super(cluster, traitSet, input);
		this.offset = offset;
		this.fetch = fetch;
	}

	@Override
	public AtotiLimit copy(RelTraitSet traitSet, List<RelNode> inputs) {
		// Both bounds are carried over so a planner copy keeps the same limit.
		return new AtotiLimit(getCluster(), traitSet, sole(inputs), offset, fetch);
	}

	public @Nullable RexNode getOffset() {
		return offset;
	}

	/**
	 * The cost is infinite if the limit row restriction on fetch is not specified.
	 */
	@Override
	public @Nullable RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
		// AtotiEngine rejects a limit without fetch, so such a node must never win planning.
		if (fetch == null) {
			return planner.getCostFactory().makeInfiniteCost();
		}
		return planner.getCostFactory().makeZeroCost();
	}
}
