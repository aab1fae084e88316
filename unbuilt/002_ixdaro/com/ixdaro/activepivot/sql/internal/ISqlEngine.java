package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;

import org.apache.calcite.sql.SqlOperatorTable;

/**
 * Provides the parser and operator table that SQL queries are processed with.
 */
public interface ISqlEngine {

  /**
   * @return The SQL parser.
   */
  ASqlParser getParser();

  /**
   * @return The operator table.
   */
  SqlOperatorTable getOperatorTable();
}
