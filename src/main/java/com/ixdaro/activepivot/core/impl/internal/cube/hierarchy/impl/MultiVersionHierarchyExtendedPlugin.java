/*
 * Registers multi-version hierarchy implementations under string type keys, with a description for
 * each. The constructor adds the axis and measure implementations through the overridden add, so
 * they go through the same check as any later registration. That check turns away analysis
 * hierarchy classes before anything reaches the inherited registry.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AMultiVersionAnalysisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.MultiVersionAxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MultiVersionMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

/**
 * The {@link MultiVersionHierarchyExtendedPlugin} registers the {@link IMultiVersionHierarchy}
 * implementations. Analysis hierarchies cannot be registered here.
 */
public class MultiVersionHierarchyExtendedPlugin
        extends ExtendedPlugin< IMultiVersionHierarchy > {

    /**
     * Constructor.
     */
    public MultiVersionHierarchyExtendedPlugin() {
        add("Axis" , "Axis hierarchy" , MultiVersionAxisHierarchy.class);
        add("Measures" , "Measure hierarchy" , MultiVersionMeasureHierarchy.class);
    }

    @Override
    public <V extends IMultiVersionHierarchy> void add(
            final String type,
            final String description,
            final Class < V > valueClass) {
        // isAssignableFrom matches AMultiVersionAnalysisHierarchy itself and every subclass of it,
        // so the whole analysis family is refused here.
        if (AMultiVersionAnalysisHierarchy.class.isAssignableFrom(valueClass)) {
            throw new BadArgumentException("The plugin interface for Analysis hierarchies must be "
                    + IAnalysisHierarchy.class.getSimpleName());
        }

        // This line is reached only when the check passes, so a refused class never enters the
        // registry.
        super.add(type, description, valueClass);
    }
}
