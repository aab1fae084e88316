package com.ixdaro.activepivot.sql.private_.calcite.parser;

import org.apache.calcite.sql.SqlNode;

/** Rewrites the abstract syntax tree of a parsed SQL query. */
public interface ISqlNodeRewriter {

  /**
   * @param sqlNode the parsed query
   * @return the query to validate
   * @throws IllegalArgumentException if the query holds a construct that is not supported
   */
  SqlNode rewrite(SqlNode sqlNode);
}
