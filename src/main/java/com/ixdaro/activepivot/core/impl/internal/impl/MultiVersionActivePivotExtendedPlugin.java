/*
 * Adds MultiVersionActivePivot as the multi-version pivot implementation of this extended plugin,
 * with the same text given as both of the first two add arguments.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * Plugin registering the {@link IMultiVersionActivePivot} implementation into the Registry.
 */
public class MultiVersionActivePivotExtendedPlugin extends ExtendedPlugin<IMultiVersionActivePivot> {
    /** Constructor */
    public MultiVersionActivePivotExtendedPlugin() {
        super();
        add(
                "ActivePivot",
                "ActivePivot",
                MultiVersionActivePivot.class);
    }
}
