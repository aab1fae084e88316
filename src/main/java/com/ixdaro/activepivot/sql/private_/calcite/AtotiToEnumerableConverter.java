/*
 * Bridges Atoti relational expressions into Calcite's enumerable convention. At implementation
 * time it wires the query's interrupter into the input AtotiEngine and implements it. It then
 * generates code that takes the table's AtotiQueryable expression and calls its query method with
 * this query's ID, so execution goes through AtotiTable.query.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.sql.internal.AtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;

import java.util.List;
import java.util.Objects;

import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.adapter.enumerable.EnumerableRelImplementor;
import org.apache.calcite.adapter.enumerable.JavaRowFormat;
import org.apache.calcite.adapter.enumerable.PhysType;
import org.apache.calcite.adapter.enumerable.PhysTypeImpl;
import org.apache.calcite.linq4j.tree.BlockBuilder;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterImpl;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.jspecify.annotations.Nullable;

/** Converts an Atoti relational expression into an enumerable one. */
public class AtotiToEnumerableConverter extends ConverterImpl implements EnumerableRel {

	AtotiToEnumerableConverter(
			RelOptCluster cluster,
			RelTraitSet traits,
			RelNode input
	) {
		super(cluster, ConventionTraitDef.INSTANCE, traits, input);
	}

	@Override
	public RelNode copy(
			RelTraitSet traitSet,
			List<RelNode> inputs
	) {
		return new AtotiToEnumerableConverter(
				getCluster(),
				traitSet,
				sole(inputs)
		);
	}

	@Override
	public @Nullable RelOptCost computeSelfCost(
			RelOptPlanner planner,
			RelMetadataQuery mq
	) {
		RelOptCost cost = Objects.requireNonNull(super.computeSelfCost(planner, mq));
		// Scales the default converter cost by a tenth, so a base cost of 100 is reported as 10 to
		// the planner.
		return cost.multiplyBy(.1);
	}

	@Override
	public Result implement(
			EnumerableRelImplementor relImplementor,
			Prefer prefer
	) {
		final BlockBuilder block = new BlockBuilder();
		// The input is cast directly, so any input other than an AtotiEngine fails here with a
		// ClassCastException.
		final var atotiEngine = (AtotiEngine) getInput();
		final var metadataProvider = (AtotiSqlExecutor.AtotiMetadataProvider) getCluster()
				.getMetadataProvider();
		final QueryInterrupter interrupter = metadataProvider.getInterrupter();
		atotiEngine.setInterrupter(interrupter);
		atotiEngine.implement();

		final RelDataType rowType = getRowType();
		// Asks for array rows, matching the Object[] rows that AtotiTable.query returns, unless
		// the caller's preference selects another format.
		final PhysType physType =
				PhysTypeImpl.of(
						relImplementor.getTypeFactory(),
						rowType,
						prefer.prefer(JavaRowFormat.ARRAY),
						false
				);

		// Fails with a NullPointerException if the engine has no table or no AtotiQueryable
		// expression.
		final Expression table =
				block.append(
						"table", Objects.requireNonNull(
								Objects.requireNonNull(atotiEngine.getTable())
										.getExpression(AtotiTable.AtotiQueryable.class)
						)
				);
		// The query ID is embedded as a constant in the generated code; AtotiTable.query uses it
		// to look up the query parameters in AtotiQueryParametersRegistry.
		final Expression queryId =
				block.append(
						"queryId",
						Expressions.constant(metadataProvider.getQueryId(), String.class)
				);
		final Expression enumerable =
				block.append(
						"enumerable",
						Expressions.call(table, "query", queryId)
				);
		block.add(Expressions.return_(null, enumerable));
		return relImplementor.result(physType, block.toBlock());
	}
}
