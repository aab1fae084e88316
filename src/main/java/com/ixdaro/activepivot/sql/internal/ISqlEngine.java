/*
 * Supplies the parser, operator table and convertlet table used to plan SQL. Implementations must
 * provide the first two, and the convertlet table defaults to Calcite's standard one.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;

import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql2rel.SqlRexConvertletTable;
import org.apache.calcite.sql2rel.StandardConvertletTable;

/**
 * Bridge between ActivePivot and the SQL parser and planner.
 */
public interface ISqlEngine {

    ASqlParser getParser();

    SqlOperatorTable getOperatorTable();

    default SqlRexConvertletTable getConvertletTable() {
        return StandardConvertletTable.INSTANCE;
    }
}
