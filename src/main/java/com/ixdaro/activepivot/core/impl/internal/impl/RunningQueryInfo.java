package com.ixdaro.activepivot.core.impl.internal.impl;

import jakarta.annotation.Nullable;

/**
 * Contains various information about a running query.
 */
public record RunningQueryInfo(
    long queryId,
    long epochId,
    @Nullable String traceId,
    @Nullable String user,
    long timeSinceCreation,
    long timeSinceStart,
    boolean cancelled,
    String query
) {
}
