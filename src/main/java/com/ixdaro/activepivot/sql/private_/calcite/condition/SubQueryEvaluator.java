package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Runs the subqueries of a filter before the filter is translated, so that the filter only
 * compares levels with the values they returned.
 */
public class SubQueryEvaluator {

	/** Value of a scalar subquery, or of an IN subquery, that returned no row. */
	public enum SubQueryResult {
		/**
		 * Carried as a flag literal; ConditionToCubeRestrictionTranslator compares the value with
		 * == and turns equality and inequality with it into the false restriction.
		 */
		NO_RESULT
	}

	/** Plans and runs the logical plan of a subquery. */
	private final Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor;

	public SubQueryEvaluator(Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor) {
		this.queryExecutor = queryExecutor;
	}

	/**
	 * Turns {@code x IN (SELECT y ...)} into the condition {@code x = v1 OR x = v2 ...} on the
	 * values the subquery returned, or into {@code x = NO_RESULT} when it returned none.
	 *
	 * @param subQuery the IN subquery
	 * @return the condition on the returned values
	 * @throws UnsupportedSqlPartException if the subquery compares several columns
	 */
	public RexNode translateInSubQuery(RexSubQuery subQuery) throws UnsupportedSqlPartException {
		// A row-value IN such as (a, b) IN (SELECT ...) has two operands and is rejected.
		if (subQuery.getOperands().size() != 1) {
			throw new UnsupportedSqlPartException(
					ErrorCode.FEATURE_NOT_SUPPORTED, "An IN subquery can only compare a single column: " + subQuery);
		}
		final RexNode field = subQuery.getOperands().getFirst();
		// Literals take the type of the subquery's first column, not the type of the compared
		// field.
		final RelDataType valueType = subQuery.rel.getRowType().getFieldList().getFirst().getType();
		final List<RexNode> equalities = new ArrayList<>();
		// Nulls are dropped, since x = NULL is never true, and duplicates too, so each value gives
		// one equality. Rows 1, null, 1, 2 give x = 1 OR x = 2.
		for (Object value : readFirstColumn(subQuery).stream().filter(Objects::nonNull).distinct().toList()) {
			equalities.add(
					AConditionTranslator.REX_BUILDER.makeCall(
							SqlStdOperatorTable.EQUALS,
							field,
							AConditionTranslator.REX_BUILDER.makeLiteral(value, valueType)));
		}
		// No row, or only null rows, gives x = NO_RESULT instead of an empty disjunction.
		if (equalities.isEmpty()) {
			return AConditionTranslator.REX_BUILDER.makeCall(SqlStdOperatorTable.EQUALS, field, noResult());
		}
		return RexUtil.composeDisjunction(AConditionTranslator.REX_BUILDER, equalities);
	}

	/**
	 * Runs a subquery used as a value.
	 *
	 * @param subQuery the scalar subquery
	 * @return its value, or a literal holding {@link SubQueryResult#NO_RESULT} if it returned no row
	 * @throws UnsupportedSqlPartException if it returned more than one row
	 */
	public RexLiteral executeScalarSubQuery(RexSubQuery subQuery) throws UnsupportedSqlPartException {
		// Unlike the IN case, nulls are kept and counted, so one null row is the value and two
		// equal rows still fail.
		final List<Object> values = readFirstColumn(subQuery);
		if (values.isEmpty()) {
			return noResult();
		}
		if (values.size() > 1) {
			throw new UnsupportedSqlPartException(
					ErrorCode.FEATURE_NOT_SUPPORTED, "A subquery used as a value returned more than one row: " + subQuery);
		}
		return AConditionTranslator.REX_BUILDER.makeLiteral(
				values.getFirst(), subQuery.rel.getRowType().getFieldList().getFirst().getType());
	}

	private static RexLiteral noResult() {
		return AConditionTranslator.REX_BUILDER.makeFlag(SubQueryResult.NO_RESULT);
	}

	/** Runs the subquery and returns the first column of its rows. */
	private List<Object> readFirstColumn(RexSubQuery subQuery) {
		// Each call runs the subquery again; nothing is cached between calls.
		final PhysicalPlanWithResult result =
				queryExecutor.apply(new LogicalPlanWithFieldOrigins(subQuery.rel, fieldOrigins(subQuery.rel)));
		final List<Object> values = new ArrayList<>();
		for (Object[] row : result.result()) {
			// Only column 0 is read; any further columns are ignored.
			values.add(row[0]);
		}
		return values;
	}

	/**
	 * The origin of each field of the plan, as the validator gives it for a query: the qualified
	 * name of the table followed by the column name, or null for a computed field.
	 */
	private static List<List<String>> fieldOrigins(RelNode plan) {
		final RelMetadataQuery mq = plan.getCluster().getMetadataQuery();
		final List<List<String>> origins = new ArrayList<>();
		for (int i = 0; i < plan.getRowType().getFieldCount(); i++) {
			final RelColumnOrigin origin = mq.getColumnOrigin(plan, i);
			// A derived origin is computed from an expression or several columns and has no single
			// table column.
			if (origin == null || origin.isDerived()) {
				origins.add(null);
			} else {
				final List<String> path = new ArrayList<>(origin.getOriginTable().getQualifiedName());
				path.add(origin.getOriginTable().getRowType().getFieldNames().get(origin.getOriginColumnOrdinal()));
				origins.add(path);
			}
		}
		return origins;
	}
}
