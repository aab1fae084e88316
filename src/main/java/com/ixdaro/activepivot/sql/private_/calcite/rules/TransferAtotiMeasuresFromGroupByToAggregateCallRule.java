package com.ixdaro.activepivot.sql.private_.calcite.rules;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Generated;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Atoti does not allow measures in group by(a measure is always nullable), so it transfers them
 * into aggregate calls. For example a query such as
 *
 * <pre>{@code
 * SELECT ProfitValue
 * FROM AtotiTable
 * GROUP BY ProfitValue
 * }</pre>
 *
 * will be transformed into the following query internally
 *
 * <pre>{@code
 * SELECT ProfitValue
 * FROM (
 *      SELECT ANY_VALUE(ProfitValue) as ProfitValue
 * 	 FROM AtotiTable
 * )
 * }</pre>
 *
 * query and the measure aggregation will be performed on the inner query, without any group by.
 *
 * <p>This optimization is not applied in some cases among which there are
 *
 * <p>1. Non-nullable columns in group by. Those columns remain in aggregate's group key. 2. None of
 * the columns in group by are nullable. Old aggregate remains the same.
 *
 * <p>{@link SubstitutionRule} is inherited so that old aggregates are prunned
 * automatically(Calcite's way of dealing with this is to re-set the root of the optimization, which
 * causes the old nodes to be prunned).
 */
public class TransferAtotiMeasuresFromGroupByToAggregateCallRule extends RelRule<RelRule.Config> implements SubstitutionRule {

	public static final TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config DEFAULT =
			new ConfigImpl().withOperandSupplier(b -> b.operand(LogicalAggregate.class).anyInputs());

	protected TransferAtotiMeasuresFromGroupByToAggregateCallRule(Config config) {
		super(config);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		LogicalAggregate aggregate = call.rel(0);
		/* IMPORTANT: This avoids infinite loops but it may remove valid optimizations like:
		 *
		 * SELECT AnyValue(ProfitValue) as RenamedField
		 * FROM AtotiTable
		 * GROUP BY ProfitValue
		 *
		 * Where first ProfitValue would be put into an ANY_VALUE aggregate, and then in a GROUP BY,
		 * whereas this could be transformed into a single ANY_VALUE aggregate. To fully solve this, we
		 * should apply a post-processing phase on AtotiAggregate which transfers AnyValue aggregates
		 * into group bys when possible.
		 */
		if (!aggregate.getAggCallList().isEmpty()) {
			return;
		}

		/* Verify that the aggregate contains columns with the "nullable" property set on true.. */
		List<RelDataTypeField> inputFields = aggregate.getInput().getRowType().getFieldList();
		List<Integer> nullableGroupKeys = new ArrayList<>();
		List<Integer> nonNullGroupKeys = new ArrayList<>();

		for (int i : aggregate.getGroupSet().asList()) {
			if (inputFields.get(i).getType().isNullable()) {
				nullableGroupKeys.add(i);
			} else {
				nonNullGroupKeys.add(i);
			}

		}

		if (nullableGroupKeys.isEmpty()) {
			return;
		}

		ImmutableBitSet newGroupSet = ImmutableBitSet.of(nonNullGroupKeys);
		List<AggregateCall> newAggCalls = new ArrayList<>();
		for (int nullableIdx : nullableGroupKeys) {
			RelDataTypeField field = inputFields.get(nullableIdx);
			newAggCalls.add(
					AggregateCall.create(
							SqlStdOperatorTable.ANY_VALUE,
							false,
							false,
							false,
							List.of(),
							List.of(nullableIdx),
							-1,
							null,
							RelCollations.EMPTY,
							field.getType(),
							field.getName()));
		}

		/* New aggregate which only groups by the non-nullable keys; the nullable ones become
		 * ANY_VALUE aggregate calls. */
		LogicalAggregate newAggregate =
				LogicalAggregate.create(
						aggregate.getInput(),
						aggregate.getHints(),
						newGroupSet,
						List.of(newGroupSet),
						newAggCalls);
		int originalGroupCount = aggregate.getGroupSet().cardinality();
		int newNonNullCount = nonNullGroupKeys.size();
		/* The field indices used in the initial aggregate. */
		List<Integer> originalGroupKeyList = aggregate.getGroupSet().asList();
		RexBuilder rexBuilder = aggregate.getCluster().getRexBuilder();
		/* The expressions that will be used in the project. */
		List<RexNode> projExprs = new ArrayList<>();
		/* %newGroupSet% contains all the groups that were in the previous group set, except for the
		 * ones that were nullable. We now need to know each original group's index in the new
		 * aggregate. */
		for (int i = 0; i < originalGroupCount; i++) {
			/* The field index used in the initial aggregate. */
			int inputFieldIdx = originalGroupKeyList.get(i);
			if (nonNullGroupKeys.contains(inputFieldIdx)) {
				/* In this case, the field is still one of the group keys. */
				projExprs.add(rexBuilder.makeInputRef(newAggregate, newGroupSet.asList().indexOf(inputFieldIdx)));
			} else {
				/* In this case, we must take the index that the field has acquired as an additional field in
				 * the aggregate. */
				projExprs.add(
						rexBuilder.makeInputRef(
								newAggregate, newNonNullCount + nullableGroupKeys.indexOf(inputFieldIdx)));
			}
		}
		/* This project restores the original column order and names of the initial aggregate. */
		LogicalProject project =
				LogicalProject.create(
						newAggregate, List.of(), projExprs, aggregate.getRowType().getFieldNames(), Set.of());
		call.transformTo(project);
	}

	@Override
	public boolean autoPruneOld() {
		return true;
	}

	/** Configuration for our rule. */
	public interface Config extends RelRule.Config {

		@Override
		default TransferAtotiMeasuresFromGroupByToAggregateCallRule toRule() {
			return new TransferAtotiMeasuresFromGroupByToAggregateCallRule(this);
		}
	}

	public static class ConfigImpl implements TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config {
		private RelRule.OperandTransform operandSupplier = TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config.super.operandSupplier();
		private String description = "TransferAtotiMeasuresFromGroupByToAggregateCallRule";
		private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

		@Override
		public TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config withOperandSupplier(RelRule.OperandTransform transform) {
			operandSupplier = transform;
			return this;
		}

		@Override
		public TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config withDescription(String description) {
			this.description = description;
			return this;
		}

		@Override
		public TransferAtotiMeasuresFromGroupByToAggregateCallRule.Config withRelBuilderFactory(RelBuilderFactory factory) {
			relBuilderFactory = factory;
			return this;
		}

		@Override
		@Generated
		public RelRule.OperandTransform operandSupplier() {
			return operandSupplier;
		}

		@Override
		@Generated
		public String description() {
			return description;
		}

		@Override
		@Generated
		public RelBuilderFactory relBuilderFactory() {
			return relBuilderFactory;
		}
	}
}
