package com.ixdaro.activepivot.sql.private_.calcite.parser;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.util.Litmus;

/** Abstract parser of SQL queries. */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public abstract class ASqlParser {

  private static final Logger LOGGER = Logger.getLogger(ASqlParser.class.getName());

  IQueryRewriter queryRewriter;

  /** Parser configuration. */
  SqlParser.Config parserConfig;

  /**
   * Transforms a SQL query to a calcite abstract syntax tree.
   *
   * <p>It is equivalent to calling successively <code>nodeRewriter.rewrite(
   * SqlParser.create(queryRewriter.rewrite(sql), parserConfig).parseQuery())</code>
   *
   * @param sqlQuery SQL query to parse
   * @return Parsed query as a SqlNode
   * @throws SqlParseException if a syntax error is contained in the query
   * @throws UnsupportedSqlPartException if the parsed query cannot be rewritten
   */
  public SqlNode parseSql(final String sqlQuery)
      throws SqlParseException, UnsupportedSqlPartException {
    // The string rewrite runs before Calcite sees the text, so it can turn input the configured
    // parser would reject into something it accepts.
    final String rewrittenQuery = queryRewriter.rewrite(sqlQuery);
    // The comparison only decides whether to log; an unchanged query skips building the message.
    if (!rewrittenQuery.equals(sqlQuery)) {
      LOGGER.log(
          Level.FINEST,
          () ->
              "The SQL query has been rewritten.\n"
                  + "Original query: "
                  + sqlQuery
                  + "\n"
                  + "Rewritten query: "
                  + rewrittenQuery);
    }

    // The query is parsed before the AST is rewritten.
    final SqlParser parser = SqlParser.create(rewrittenQuery, parserConfig);
    final SqlNode parsedNode = parser.parseQuery();
    SqlNode rewrittenNode;
    try {
      // The AST rewriter signals unsupported constructs with IllegalArgumentException, which is
      // surfaced to callers as a syntax error rather than leaking an unchecked exception.
      rewrittenNode = nodeRewriter.rewrite(parsedNode);
    } catch (final IllegalArgumentException e) {
      throw new UnsupportedSqlPartException(ErrorCode.SYNTAX_ERROR, e.getMessage());
    }

    // Logging the before/after rewriting
    if (!rewrittenNode.equalsDeep(parsedNode, Litmus.IGNORE)) {
      LOGGER.log(
          Level.FINEST,
          () ->
              "The AST has been rewritten.\n"
                  + "Original AST: "
                  + parsedNode
                  + "\n"
                  + "Rewritten AST: "
                  + rewrittenNode);
    }

    return rewrittenNode;
  }

  /**
   * Assigned through the generated all-args constructor, which follows field declaration order:
   * query rewriter, parser config, then this node rewriter.
   */
  ISqlNodeRewriter nodeRewriter;
}
