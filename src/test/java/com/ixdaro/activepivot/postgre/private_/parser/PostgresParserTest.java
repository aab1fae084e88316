package com.ixdaro.activepivot.postgre.private_.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlIdentifier;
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
}
