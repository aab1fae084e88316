package com.ixdaro.activepivot.sql.internal;

/**
 * Prepared form of user-entered blank SQL statements.
 * <p>
 * All statements that contain only whitespace and comments.
 */
public final class BlankSql implements IPreparedSql {
    /**
     * Shared singleton; the class has no state, so one instance stands for every blank statement.
     */
    public static final BlankSql INSTANCE = new BlankSql();

    private BlankSql() {}
}
