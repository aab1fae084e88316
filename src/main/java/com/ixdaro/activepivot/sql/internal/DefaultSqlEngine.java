package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;
import com.ixdaro.activepivot.sql.private_.calcite.parser.DefaultParser;

import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * {@link ISqlEngine} implementation that uses the {@linkplain SqlStdOperatorTable standard operator table}
 * without any customization.
 */
public final class DefaultSqlEngine implements ISqlEngine {

    @Override
    public ASqlParser getParser() {
        // A new parser is returned on each call, so no parser is shared between callers.
        return new DefaultParser();
    }

    @Override
    public SqlOperatorTable getOperatorTable() {
        // The standard operator table is the only one offered, so no extra functions are
        // registered.
        return SqlStdOperatorTable.instance();
    }
}
