package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.InvalidRelException;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.ImmutableBitSet;
import org.jspecify.annotations.Nullable;

/**
 * Aggregation run by the cube: the group keys are the levels of the query and each call reads a
 * measure, or, for {@code COUNT(DISTINCT ...)}, counts the distinct members of its levels.
 */
public class AtotiAggregate extends Aggregate implements AtotiRel {

	/**
	 * Creates an {@link AtotiAggregate}.
	 *
	 * @throws InvalidRelException if the cube cannot run this aggregation: grouping sets, filtered
	 *         calls, a DISTINCT call other than COUNT, or COUNT(DISTINCT) beside group keys or
	 *         other calls (the cube answers them in a single row)
	 */
	public AtotiAggregate(
			RelOptCluster cluster,
			RelTraitSet traitSet,
			RelNode input,
			ImmutableBitSet groupSet,
			@Nullable List<ImmutableBitSet> groupSets,
			List<AggregateCall> aggCalls) throws InvalidRelException {
		// Hints are always empty. The parent stores the group sets and calls before the checks
		// below run, so getGroupType and getAggCallList already reflect the arguments.
		super(cluster, traitSet, List.of(), input, groupSet, groupSets, aggCalls);

		// Checked only when assertions are enabled.
		assert getConvention() == CONVENTION;

		// SIMPLE means one group set only, so ROLLUP, CUBE and GROUPING SETS fail here.
		if (getGroupType() != Group.SIMPLE) {
			throw new InvalidRelException("Grouping sets are not supported");
		}
		for (AggregateCall aggCall : aggCalls) {
			if (aggCall.hasFilter()) {
				throw new InvalidRelException("Filtered aggregate calls are not supported: " + aggCall);
			}
			if (aggCall.isDistinct() && aggCall.getAggregation().getKind() != SqlKind.COUNT) {
				throw new InvalidRelException("Only COUNT can be DISTINCT: " + aggCall);
			}
		}
		final int countDistinctCalls = getCountDistinctCalls().size();
		// For example, COUNT(DISTINCT a), COUNT(DISTINCT b) with no GROUP BY passes. Adding SUM(m)
		// or GROUP BY c is rejected.
		if (countDistinctCalls > 0 && (countDistinctCalls != aggCalls.size() || !groupSet.isEmpty())) {
			throw new InvalidRelException("COUNT(DISTINCT) can only be combined with other COUNT(DISTINCT)");
		}
	}

	@Override
	public AtotiAggregate copy(
			RelTraitSet traitSet,
			RelNode input,
			ImmutableBitSet groupSet,
			@Nullable List<ImmutableBitSet> groupSets,
			List<AggregateCall> aggCalls) {
		try {
			// The copy keeps this aggregate's cluster and runs every constructor check again.
			return new AtotiAggregate(getCluster(), traitSet, input, groupSet, groupSets, aggCalls);
		} catch (InvalidRelException e) {
			// This aggregate was valid, so its copy is too.
			throw new AssertionError(e);
		}
	}

	/**
	 * Whether the call counts the values of a field, i.e. {@code COUNT(measure)}, rather than rows
	 * ({@code COUNT(*)}) or distinct members ({@code COUNT(DISTINCT level)}).
	 */
	public static boolean isCountOnMeasure(AggregateCall aggCall) {
		// COUNT(*) has an empty argument list, which is what separates it from COUNT(measure).
		return aggCall.getAggregation().getKind() == SqlKind.COUNT
				&& !aggCall.isDistinct()
				&& !aggCall.getArgList().isEmpty();
	}

	/**
	 * Returns the input field indices of each {@code COUNT(DISTINCT ...)} call, in call order.
	 */
	public List<List<Integer>> getCountDistinctCalls() {
		return getAggCallList().stream()
				.filter(aggCall -> aggCall.isDistinct() && aggCall.getAggregation().getKind() == SqlKind.COUNT)
				.map(AggregateCall::getArgList)
				.toList();
	}
}
