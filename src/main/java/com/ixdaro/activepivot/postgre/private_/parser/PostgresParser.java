/*
 * Builds the Postgres dialect parser by handing ASqlParser a string-level query rewriter, a
 * Calcite parser config and a node rewriter. The config quotes identifiers with double quotes,
 * folds unquoted identifiers to lower case and leaves quoted ones unchanged. It also uses the
 * generated PostgreSqlParserImpl and a Postgres conformance.
 */
package com.ixdaro.activepivot.postgre.private_.parser;

import com.ixdaro.activepivot.postgre.private_.parser.generated.PostgreSqlParserImpl;
import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;
import com.ixdaro.activepivot.sql.private_.calcite.parser.IQueryRewriter;
import com.ixdaro.activepivot.sql.private_.calcite.parser.ISqlNodeRewriter;

import java.util.Set;

import lombok.experimental.Delegate;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CharLiteralStyle;
import org.apache.calcite.sql.fun.SqlLibrary;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlConformance;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

public class PostgresParser extends ASqlParser {

  private static final IQueryRewriter POSTGRES_QUERY_REWRITER =
      new PostgresQueryRewriter();
  /**
   * With TO_LOWER and case sensitivity, SELECT Foo resolves to foo while "Foo" stays Foo, matching
   * Postgres identifier rules.
   */
  private static final SqlParser.Config POSTGRES_PARSER_CONFIG =
      SqlParser.config()
          .withQuoting(Quoting.DOUBLE_QUOTE)
          .withUnquotedCasing(Casing.TO_LOWER)
          .withQuotedCasing(Casing.UNCHANGED)
          .withCaseSensitive(true)
          .withCharLiteralStyles(Set.of(CharLiteralStyle.STANDARD))
          .withParserFactory(PostgreSqlParserImpl.FACTORY)
          .withConformance(PostgresConformance.build());
  private static final ISqlNodeRewriter POSTGRES_NODE_REWRITER =
      PostgresNodeRewriter.INSTANCE;

  public PostgresParser() {
    super(POSTGRES_QUERY_REWRITER, POSTGRES_PARSER_CONFIG, POSTGRES_NODE_REWRITER);
  }

  private static class PostgresConformance implements SqlConformance {
    @Delegate()
    SqlConformance lenientConformance = SqlConformanceEnum.DEFAULT;

    @Override
    public boolean isBangEqualAllowed() {
      return true;
    }

    @Override
    public SqlLibrary semantics() {
      return SqlLibrary.POSTGRESQL;
    }

    public static SqlConformance build() {
      return new PostgresConformance();
    }
  }
}
