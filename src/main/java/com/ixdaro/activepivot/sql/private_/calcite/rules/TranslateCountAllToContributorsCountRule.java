package com.ixdaro.activepivot.sql.private_.calcite.rules;

import com.ixdaro.activepivot.sql.private_.calcite.AtotiAggregate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Generated;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilderFactory;

/** Rewrite {@code COUNT(*)} (parsed as argument-less {@code COUNT}) into {@code SUM("contributors.COUNT")}.
 * <p>
 * The rule only applies when the aggregate input exposes a {@code contributors.COUNT} field and the aggregate contains
 * at least one {@code COUNT(*)} call.
 * <p>
 * A {@code COUNT(*)} in aggregate calls that contain at least one {@code COUNT} targeting an actual measure is left
 * untouched.*/
public class TranslateCountAllToContributorsCountRule extends RelRule<RelRule.Config>
		implements SubstitutionRule {

	/** Default configuration. */
	public static final TranslateCountAllToContributorsCountRule.Config DEFAULT = new ConfigImpl()
			.withOperandSupplier(b -> b.operand(Aggregate.class).anyInputs());

	/** Creates a TranslateCountAllToContributorsCountRule. */
	protected TranslateCountAllToContributorsCountRule(Config config) {
		super(config);
	}

	@Override
	public void onMatch(RelOptRuleCall call) {
		final Aggregate aggregate = call.rel(0);
		final List<AggregateCall> aggCalls = aggregate.getAggCallList();
		// Field names of the input row type, indexed like the input refs of the aggregate calls.
		final List<String> inputFields = aggregate.getInput().getRowType().getFieldNames();
		if (aggCalls.stream().anyMatch(AtotiAggregate::isCountOnMeasure)) {
			return;
		}
		final int contributorsCountIndex = inputFields.indexOf("contributors.COUNT");
		if (contributorsCountIndex < 0) {
			return;
		}
		if (!aggCalls.stream().anyMatch(TranslateCountAllToContributorsCountRule::isCountAll)) {
			return;
		}
		call.transformTo(translateCountAll(call, aggregate, contributorsCountIndex));
	}

	/** Substitution rules have their transformed relational expression substitute the old relational expression. */
	@Override
	public boolean autoPruneOld() {
		return true;
	}

	/** Rewrite {@code COUNT(*)} calls into {@code SUM(contributors.COUNT)} calls.
	 *
	 * @param call the rule call being matched
	 * @param aggregate the matched aggregate
	 * @param contributorsCountIndex index of the {@code contributors.COUNT} measure in
	 * 	the aggregate's input row */
	private static RelNode translateCountAll(
			final RelOptRuleCall call,
			final Aggregate aggregate,
			final int contributorsCountIndex
	) {
		final List<AggregateCall> aggCalls = aggregate.getAggCallList();
		final RexBuilder rexBuilder = call.builder().getRexBuilder();
		// The `COUNT(*)` substitution type is either:
		// 1- The type of an existing call on `contributors.COUNT`, which can be reused.
		// 2- The nullable type of the `contributors.COUNT` input field.
		final RelDataType contributorsCountSumType = contributorsCountSumType(
				aggregate,
				aggCalls,
				contributorsCountIndex,
				rexBuilder
		);
		// Swap the original aggregate by one that computes every COUNT(*) on contributors.COUNT.
		final List<AggregateCall> translatedCalls = new ArrayList<>(aggCalls.size());
		for (final AggregateCall aggCall : aggCalls) {
			if (isCountAll(aggCall)) {
				// COUNT(*) <-> SUM(contributors.COUNT)
				translatedCalls.add(AggregateCall.create(
						SqlStdOperatorTable.SUM,
						false,
						false,
						false,
						List.of(),
						List.of(contributorsCountIndex),
						aggCall.filterArg,
						null,
						RelCollations.EMPTY,
						contributorsCountSumType,
						aggCall.getName()
				));
			} else {
				// Other calls are kept as is.
				translatedCalls.add(aggCall);
			}
		}
		RelNode translatedAggregate = LogicalAggregate.create(
				aggregate.getInput(),
				aggregate.getHints(),
				aggregate.getGroupSet(),
				aggregate.getGroupSets(),
				translatedCalls
		);
		// Project over the translated aggregate to restore the original row type, casting the translated
		// `COUNT(*)` columns back to their original type.
		final int groupCount = aggregate.getGroupCount();
		final List<RelDataTypeField> originalFields = aggregate.getRowType().getFieldList();
		final List<RexNode> columns = new ArrayList<>(originalFields.size());
		for (int i = 0; i < groupCount; i++) {
			columns.add(rexBuilder.makeInputRef(translatedAggregate, i));
		}
		for (int i = 0; i < aggCalls.size(); i++) {
			final RexNode ref = rexBuilder.makeInputRef(translatedAggregate, groupCount + i);
			columns.add(isCountAll(aggCalls.get(i))
					? rexBuilder.makeCast(originalFields.get(groupCount + i).getType(), ref, true, false)
					: ref);
		}
		return LogicalProject.create(
				translatedAggregate,
				List.of(),
				columns,
				aggregate.getRowType().getFieldNames(),
				Set.of()
		);
	}

	/** The {@code contributors.COUNT} substitution call type. */
	private static RelDataType contributorsCountSumType(
			Aggregate aggregate,
			List<AggregateCall> aggCalls,
			int contributorsCountIndex,
			RexBuilder rexBuilder
	) {
		return aggCalls.stream()
				.filter(aggCall -> !isCountAll(aggCall) && aggCall.getArgList().equals(List.of(contributorsCountIndex)))
				.findFirst()
				.map(AggregateCall::getType)
				.orElseGet(() -> rexBuilder.getTypeFactory().createTypeWithNullability(
						aggregate.getInput().getRowType().getFieldList().get(contributorsCountIndex).getType(),
						true
				));
	}

	/** Check whether the given aggregate call is a {@code COUNT(*)} (parsed as an argument-less {@code COUNT}). */
	private static boolean isCountAll(AggregateCall aggCall) {
		return aggCall.getAggregation().getKind() == SqlKind.COUNT
				&& !aggCall.isDistinct()
				&& aggCall.getArgList().isEmpty();
	}

	/**
	 * Rule configuration.
	 */
	public interface Config extends RelRule.Config {

		@Override
		default TranslateCountAllToContributorsCountRule toRule() {
			return new TranslateCountAllToContributorsCountRule(this);
		}
	}

	/**
	 * Mutable implementation of the rule configuration.
	 */
	public static class ConfigImpl implements TranslateCountAllToContributorsCountRule.Config {

		private RelRule.OperandTransform operandSupplier = TranslateCountAllToContributorsCountRule.Config.super.operandSupplier();
		private String description = "TranslateCountAllToContributorsCountRule";
		private RelBuilderFactory relBuilderFactory = RelFactories.LOGICAL_BUILDER;

		@Override
		public TranslateCountAllToContributorsCountRule.Config withOperandSupplier(RelRule.OperandTransform transform) {
			operandSupplier = transform;
			return this;
		}

		@Override
		public TranslateCountAllToContributorsCountRule.Config withDescription(String description) {
			this.description = description;
			return this;
		}

		@Override
		public TranslateCountAllToContributorsCountRule.Config withRelBuilderFactory(RelBuilderFactory factory) {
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
