/*
 * Registers the bitmap and leaf multi-version aggregate provider classes with the extended plugin
 * registry under the keys BITMAP and LEAF, each with a description.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.MultiVersionLeafAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProvider;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Plugin defining the bitmap and leaf multi-version aggregate providers.
 */
public class MultiVersionAggregateProviderExtendedPlugin
        extends ExtendedPlugin<IMultiVersionAggregateProvider> {

    public MultiVersionAggregateProviderExtendedPlugin() {
        super();

        // The global plugin reuses the keys BITMAP and LEAF, so the same type name resolves to a
        // different class depending on which plugin is asked.
        super.add("BITMAP", "Bitmap aggregate provider", MultiVersionBitmapAggregateProvider.class);
        super.add("LEAF", "Leaf aggregate provider", MultiVersionLeafAggregateProvider.class);
    }
}
