package com.ixdaro.activepivot.sql.private_.calcite.parser;

import org.apache.calcite.sql.parser.SqlParser;

/** Parser with Calcite's default configuration, which rewrites neither the query nor its tree. */
public class DefaultParser extends ASqlParser {

  public DefaultParser() {
    // Both lambdas return their input as is, around Calcite's default parser configuration.
    super(sqlQuery -> sqlQuery, SqlParser.config(), sqlNode -> sqlNode);
  }
}
