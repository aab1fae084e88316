package com.ixdaro.activepivot.postgre.private_.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlJoin;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.junit.jupiter.api.Test;

/** The generated PostgreSQL parser, with the rewrites of the PostgreSQL engine around it. */
class PostgresParserTest {

	@Test
	void parsesTheCastsAndFunctionsThatClientsSend() throws Exception {
		final SqlNode node = new PostgresParser().parseSql(
				"SELECT C.relname, current_schema(), pg_catalog.pg_relation_size(c.oid)"
						+ " FROM pg_catalog.pg_class c WHERE c.oid = 16384::varchar AND c.relkind != 'v'");

		final SqlSelect select = (SqlSelect) node;
		// Unquoted names fold to lower case.
		assertThat(((SqlIdentifier) select.getSelectList().get(0)).names).containsExactly("c", "relname");
		// current_schema() is a call of the function, not the context variable.
		assertThat(((SqlBasicCall) select.getSelectList().get(1)).getOperator().getName()).isEqualToIgnoringCase("current_schema");
		// The query rewriter replaced the size function the catalog cannot answer.
		assertThat(select.getSelectList().get(2).toString()).isEqualTo("0");
		final SqlBasicCall oidEquality = ((SqlBasicCall) select.getWhere()).operand(0);
		assertThat(oidEquality.operand(1).getKind()).isEqualTo(SqlKind.CAST);
		assertThat(((SqlBasicCall) select.getWhere()).operand(1).getKind()).isEqualTo(SqlKind.NOT_EQUALS);
	}

	@Test
	void rejectsTableauDateExtractionAsASyntaxError() {
		assertThatThrownBy(() -> new PostgresParser().parseSql(
				"SELECT CAST(FLOOR(EXTRACT(YEAR FROM \"Date\")) AS INTEGER) FROM sales"))
				.isInstanceOfSatisfying(UnsupportedSqlPartException.class,
						e -> assertThat(e.getErrorCode()).isEqualTo(ErrorCode.SYNTAX_ERROR));
	}

	@Test
	void aJoinOnConstantRowsBecomesAFilterOnlyWhenTheFilterKeepsTheRows() throws Exception {
		final String join = "SELECT SUM(t.q) FROM t JOIN (%s) AS vt ON t.a = vt.a AND t.b = vt.b%s";
		// Every combination of a in {1, 2} and b in {3, 4}, once each: the join is a filter.
		assertThat(from(join.formatted(
				"SELECT 1 AS a, 3 AS b UNION ALL SELECT 1, 4 UNION ALL SELECT 2, 3 UNION ALL SELECT 2, 4", "")))
				.isNotInstanceOf(SqlJoin.class);
		// The rows (1, 3) and (2, 4) only: a filter on each column would also keep (1, 4) and (2, 3).
		assertThat(from(join.formatted("SELECT 1 AS a, 3 AS b UNION ALL SELECT 2, 4", "")))
				.isInstanceOf(SqlJoin.class);
		// A row given twice doubles its matches in the join.
		assertThat(from(join.formatted("SELECT 1 AS a, 3 AS b UNION ALL SELECT 1, 3", "")))
				.isInstanceOf(SqlJoin.class);
		// A column of the constant rows is still named after the join.
		assertThat(from(join.formatted("SELECT 1 AS a, 3 AS b UNION ALL SELECT 1, 4", " GROUP BY vt.a")))
				.isInstanceOf(SqlJoin.class);
	}

	private static SqlNode from(String query) throws Exception {
		return ((SqlSelect) new PostgresParser().parseSql(query)).getFrom();
	}
}
