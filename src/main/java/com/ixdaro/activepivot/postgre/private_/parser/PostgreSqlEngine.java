package com.ixdaro.activepivot.postgre.private_.parser;

import com.ixdaro.activepivot.sql.internal.ISqlEngine;
import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;

import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql2rel.SqlRexConvertletTable;

/**
 * ISqlEngine implementation for PostgreSQL. Provides APIs to retrieve its ASqlParser, its
 * SqlOperatorTable and its SqlRexConvertletTable.
 */
public final class PostgreSqlEngine implements ISqlEngine {
  @Override
  public ASqlParser getParser() {
    // A new parser is returned on every call, while the operator and convertlet tables are shared
    // singletons.
    return new PostgresParser();
  }

  @Override
  public SqlOperatorTable getOperatorTable() {
    return PostgresOperatorsTable.INSTANCE;
  }

  @Override
  public SqlRexConvertletTable getConvertletTable() {
    return AtotiConvertletTable.INSTANCE;
  }
}
