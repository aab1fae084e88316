package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.core.TableScan;

/** Relational expression representing a scan of an ActivePivot cube. */
public class AtotiTableScan extends TableScan implements AtotiRel {

	protected AtotiTableScan(
			final RelOptCluster cluster,
			final RelTraitSet traitSet,
			final RelOptTable table
	) {
		super(
				cluster,
				traitSet,
				List.of(), // No input, so no need for hints.
				table
		);
	}
}
