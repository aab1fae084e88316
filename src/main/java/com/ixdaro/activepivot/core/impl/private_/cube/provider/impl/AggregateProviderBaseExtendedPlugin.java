/*
 * Registers the two aggregate provider base classes as entries of this extended plugin, each added
 * by the constructor with a string key, a description and the implementing class.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.LeafAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Implementation of {@link IAggregateProviderBase} {@link ExtendedPlugin}
 */
public class AggregateProviderBaseExtendedPlugin extends ExtendedPlugin<IAggregateProviderBase> {

    /**
     * Constructor.
     */
    public AggregateProviderBaseExtendedPlugin() {
        // Entry for the bitmap base under the key BITMAP.
        super.add(
                "BITMAP",
                "Bitmap aggregate provider",
                BitmapAggregateProviderBase.class);
        // Entry for the point index base under the key LEAF; the key string is the value a plugin
        // key must carry to name this entry.
        super.add(
                "LEAF",
                "Point Index aggregate provider",
                LeafAggregateProviderBase.class);
    }

}
