/*
 * Registers the global multi-version aggregate provider classes under the keys BITMAP,
 * JUST_IN_TIME and LEAF, each with a description, so a provider type name resolves to a
 * partitioned or just-in-time implementation.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.jit.MultiVersionJustInTimeAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.MultiVersionPartitionedBitmapAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.MultiVersionPartitionedLeafAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Plugin defining global multi-version aggregate provider types.
 */
public class MultiVersionGlobalAggregateProviderExtendedPlugin
        extends ExtendedPlugin<IMultiVersionGlobalAggregateProvider> {

    public MultiVersionGlobalAggregateProviderExtendedPlugin() {
        super();

        // Same key as in the non-global plugin, but bound to the partitioned bitmap class.
        super.add(
                "BITMAP",
                "Bitmap partitioned aggregate provider",
                MultiVersionPartitionedBitmapAggregateProvider.class);
        // Only this plugin registers JUST_IN_TIME; asking the non-global plugin for it finds no
        // entry there.
        super.add(
                "JUST_IN_TIME",
                "Just-In-Time dynamically partitioned aggregate provider",
                MultiVersionJustInTimeAggregateProvider.class);
        // LEAF likewise binds the partitioned leaf class here.
        super.add(
                "LEAF",
                "Leaf aggregate provider",
                MultiVersionPartitionedLeafAggregateProvider.class);
    }
}
