package com.ixdaro.activepivot.sql.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.core.impl.internal.impl.SmallCube;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiLimit;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SQL queries translated to cube queries, run by the SQL bridge over a {@link SmallCube} below the
 * licence checks ({@link SqlBridgeBelowLicence}).
 */
class SqlToCubeQueryTest {

	private static IAtotiSqlExecutor executor;

	@BeforeAll
	static void start() throws Exception {
		final IActivePivotManager manager = SqlBridgeBelowLicence.manager(
				SmallCube.start(SmallCube.class.getResource("/data/trades.csv"), UnaryOperator.identity()));
		executor = SqlBridgeBelowLicence.executorManager(manager).getSqlExecutor();
	}

	private static List<List<Object>> rows(final String sql, final Object... parameters) {
		return executor.execSql(sql, Map.of(), List.of(parameters), Map.of(), new QueryInterrupter()).result().rows();
	}

	@Test
	void comparesALevelWithTheConstantOnTheLeft() {
		assertThat(rows("SELECT \"Currency\", SUM(\"contributors.COUNT\") FROM \"Trades\""
				+ " WHERE 'GBP' < \"Currency\" GROUP BY \"Currency\" ORDER BY \"Currency\""))
				.containsExactly(List.of("JPY", 1L), List.of("USD", 4L));
	}

	@Test
	void likeMatchesAnEscapedLetterAsItself() {
		assertThat(rows("SELECT \"Currency\", SUM(\"contributors.COUNT\") FROM \"Trades\""
				+ " WHERE \"Currency\" LIKE '\\U%' GROUP BY \"Currency\" ORDER BY \"Currency\""))
				.containsExactly(List.of("USD", 4L));
	}

	@Test
	void comparesALevelWithACastOfAFunctionCall() {
		assertThat(rows("SELECT \"Currency\", SUM(\"contributors.COUNT\") FROM \"Trades\""
				+ " WHERE \"Currency\" = CAST(UPPER('usd') AS VARCHAR) GROUP BY \"Currency\" ORDER BY \"Currency\""))
				.containsExactly(List.of("USD", 4L));
	}

	@Test
	void filtersTheReorderedColumnsOfAnAggregatingSubquery() {
		assertThat(rows("SELECT * FROM (SELECT SUM(\"contributors.COUNT\") AS c, \"Desk\", SUM(\"Quantity.SUM\") AS q"
				+ " FROM \"Trades\" GROUP BY \"Desk\") t WHERE c > 3"))
				.containsExactly(List.of(4L, "Equity", 380.0));
	}

	@Test
	void computesDifferentAggregationsOfTheSameColumn() {
		assertThat(rows("SELECT MIN(q), MAX(q) FROM (SELECT \"Desk\", SUM(\"Quantity.SUM\") AS q"
				+ " FROM \"Trades\" GROUP BY \"Desk\") t"))
				.containsExactly(List.of(380.0, 33200.0));
	}

	@Test
	void aCopiedLimitReadsTheInputItIsGiven() {
		// SELECT ... LIMIT is a Sort over the projection of the scan.
		final Sort sort = (Sort) executor.execSql("SELECT \"Desk\" FROM \"Trades\" LIMIT 2").logicalPlan();
		final AtotiLimit limit = new AtotiLimit(sort.getCluster(), sort.getTraitSet(), sort.getInput(), sort.offset, sort.fetch);
		final RelNode scan = sort.getInput().getInput(0);
		assertThat(limit.copy(limit.getTraitSet(), List.of(scan)).getInput()).isSameAs(scan);
	}
}
