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
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converts an Atoti relational expression ({@link AtotiEngine}) to an Enumerable expression
 * containing arrays of Object (Object[]).
 *
 * <p>At runtime, this converter executes the query contained by the Atoti node and converts its
 * result into an Enumerable. The result will then be manipulated by the convention operators
 * related to Enumerable rules, such as projections and filters.
 */
public class AtotiToEnumerableConverter extends ConverterImpl implements EnumerableRel {

  AtotiToEnumerableConverter(RelOptCluster cluster, RelTraitSet traits, RelNode child) {
    super(cluster, ConventionTraitDef.INSTANCE, traits, child);
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new AtotiToEnumerableConverter(getCluster(), traitSet, sole(inputs));
  }

  /**
   * Reduces the cost computed by the superclass in order to always choose the converter.
   */
  @Override
  public @Nullable RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    final RelOptCost cost = Objects.requireNonNull(super.computeSelfCost(planner, mq));
    // Scaling the cost to one tenth makes the planner favour this converter over other ways of
    // producing the same result.
    return cost.multiplyBy(.1);
  }

  @Override
  public Result implement(EnumerableRelImplementor relImplementor, Prefer prefer) {
    final BlockBuilder block = new BlockBuilder();
    final AtotiEngine atotiEngine = (AtotiEngine) getInput();

    // Sets the interrupter specific to the query
    final QueryInterrupter interruptor =
        ((AtotiSqlExecutor.AtotiMetadataProvider) this.getCluster().getMetadataProvider()).getInterrupter();
    // The interrupter must be set before implement(), which reads it into the query parameters
    // that are embedded below.
    atotiEngine.setInterrupter(interruptor);

    // this method must only be called after the parameters' interrupter is set
    atotiEngine.implement();

    final RelDataType rowType = this.getRowType();
    final PhysType physType =
        PhysTypeImpl.of(relImplementor.getTypeFactory(), rowType, prefer.prefer(JavaRowFormat.ARRAY), false);

    final Expression table =
        block.append(
            "table",
            Objects.requireNonNull(
                Objects.requireNonNull(atotiEngine.getTable())
                    .getExpression(AtotiTable.AtotiQueryable.class)));
    final Expression queryParameters =
        block.append("queryParameters", Expressions.constant(atotiEngine.getQueryParameters(), AtotiQueryParameters.class));
    final Expression enumerable =
        block.append("enumerable", Expressions.call(table, "query", queryParameters));

    block.add(Expressions.return_(null, enumerable));
    return relImplementor.result(physType, block.toBlock());
  }

}
