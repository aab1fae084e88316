package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.cube.provider.partition.impl.ProviderPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Non-versioned global aggregate provider interface. The aggregates in such an aggregate
 * provider cannot be read because the provider is not reified. Partitioning as only aspect
 * that make it different from a "standard" {@link IAggregateProviderBase}.
 *
 * The unique way to interact with {@link IGlobalAggregateProviderBase} is via
 * provider holders.
 *
 */
public interface IGlobalAggregateProviderBase extends IAggregateProviderBase {

    /**
     * Partitioning that decides which partition receives each contribution.
     */
    IPartitioning getPartitioning();

    /**
     * Renders the partitioning as readable text for descriptions and logs.
     */
    default String getPartitioningDescription() {
        IPartitioning partitioning = getPartitioning();
        // The format is built from the hierarchical mapping so the partitioning fields appear
        // under their cube level names.
        ProviderPartitioningFormat partitionRecordFormat = new ProviderPartitioningFormat(getHierarchicalMapping());
        return partitioning.toHumanString(partitionRecordFormat);
    }
}
