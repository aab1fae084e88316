package com.ixdaro.activepivot.core.impl.internal.impl;

/**
 * Implementation of the {@link AActivePivotQueryExecutor} abstract class.
 *
 * @see AActivePivotQueryExecutor
 */
public class ActivePivotQueryExecutor extends AActivePivotQueryExecutor {

    /**
     * Type of the executor
     */
    public static final String PLUGIN_KEY = "BASE";

    @Override
    public String getType() {
        // Reports the plugin key as its type.
        return ActivePivotQueryExecutor.PLUGIN_KEY;
    }
}
