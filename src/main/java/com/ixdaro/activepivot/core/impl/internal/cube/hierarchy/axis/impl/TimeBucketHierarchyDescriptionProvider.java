/*
 * Publishes, under the same plugin key as TimeBucketHierarchy, a description of that hierarchy
 * with one level named bucket, whose members are ordered by a custom comparator. The order is
 * taken from the injected bucketer's full bucket list. setBucketer must therefore be called before
 * getDescription, because building the comparator dereferences the bucketer.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ComparatorOrderDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.IBucketer;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescriptionProvider;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorOrderDescription;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Arrays;

/**
 * Description provider plugin for time bucket hierarchies.
 */
public class TimeBucketHierarchyDescriptionProvider extends PluginValue implements IAnalysisHierarchyDescriptionProvider {

    /** The bucketer from which to generate the description */
    protected IBucketer<?> bucketer;

    @Override
    public String key() {
        return TimeBucketHierarchy.PLUGIN_TYPE;
    }

    /**
     * @param bucketer Bucketer to use. MUST be of type {@code <Long>} or result will be undefined.
     */
    public void setBucketer(final IBucketer<?> bucketer) {
        // The type argument is not checked here; the value is stored as given and only used
        // through getAllBuckets.
        this.bucketer = bucketer;
    }

    @Override
    public IAnalysisHierarchyDescription getDescription() {
        // The hierarchy and its only level are both named bucket, matching the single bucket level
        // the procedure reads and writes.
        final AnalysisHierarchyDescription desc = new AnalysisHierarchyDescription(
                TimeBucketHierarchy.PLUGIN_TYPE,
                "bucket",
                true);
        final AxisLevelDescription levelDesc = new AxisLevelDescription(
                "bucket",
                null);
        levelDesc.setComparator(createComparatorDescription());
        desc.addLevel(levelDesc);
        return desc;
    }

    private IComparatorDescription createComparatorDescription() {
        final ComparatorDescription comparator = new ComparatorDescription("Custom");
        // Lists every bucket from the bucketer in the order getAllBuckets returns them, and the
        // comparator uses that list to order the level's members.
        final ComparatorOrderDescription compOrder = new ComparatorOrderDescription(
                "firstObjects",
                bucketer.getAllBuckets());
        comparator.setOrders(Arrays.<IComparatorOrderDescription>asList(compOrder));
        return comparator;
    }
}
