package com.ixdaro.activepivot.sql.internal;

/**
 * Prepared form of SQL statements that were not handed over to Calcite.
 */
public final class InterceptedSql implements IPreparedSql {
    /**
     * Stateless singleton that marks statements handled outside Calcite.
     */
    public static final InterceptedSql INSTANCE = new InterceptedSql();

    private InterceptedSql() {}
}
