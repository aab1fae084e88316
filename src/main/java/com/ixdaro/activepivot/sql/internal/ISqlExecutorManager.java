package com.ixdaro.activepivot.sql.internal;

/**
 * Admin API for the {@link IAtotiSqlExecutor}.
 */
public interface ISqlExecutorManager {

    /**
     * Gives access to the executor that this manager administers.
     */
    IAtotiSqlExecutor getSqlExecutor();

    /**
     * Sets the catalog cache invalidator.
     *
     * @param catalogCacheInvalidator The catalog cache invalidator.
     */
    void setCatalogCacheInvalidator(Runnable catalogCacheInvalidator);
}
