package com.ixdaro.activepivot.core.intf.internal.partitioning;

import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Interface of an immutable snapshot of a {@link IPartitioning}.
 * <p>It's used across all ActivePivot to arbitrate which chunks should be involved in aggregates retrieval.
 */
public interface IPartitioningSnapshot {

    /** @return The partitioning algorithm used to create this snapshot. */
    IPartitioning getAlgorithm();

    /** @return The maximum partition id for this snapshot. */
    int getMaxPartitionId();
}
