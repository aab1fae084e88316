package com.ixdaro.activepivot.sql.private_.calcite.parser;

/** Rewrites the text of a SQL query before it is parsed. */
public interface IQueryRewriter {

  /**
   * @param sqlQuery the SQL query as the client sent it
   * @return the query to parse
   */
  String rewrite(String sqlQuery);
}
