/*
 * Keeps one QueryContext per thread. get returns null when none is set, and clear removes the
 * entry so a reused thread does not carry an earlier query's context.
 */
package com.ixdaro.activepivot.sql.internal;

import org.jspecify.annotations.Nullable;

/** ThreadLocal-based storage of the per-query context. */
public final class QueryContextHolder {

    public static final String QUERY_CONTEXT_KEY = "sqlBridgeQueryContext";
    private static final ThreadLocal<QueryContext> HOLDER = new ThreadLocal<>();

    private QueryContextHolder() {}

    public static void set(QueryContext context) {
        HOLDER.set(context);
    }

    @Nullable
    public static QueryContext get() {
        return HOLDER.get();
    }

    public static void clear() {
        HOLDER.remove();
    }
}
