/*
 * Produces, along a time hierarchy, the value of the underlying stream at the previous position.
 * The position type is PREVIOUS_STREAM, and the aggregation keeps only the newest entry, so the
 * position is the last value seen, starting from null. Distribution is always refused.
 */
package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Properties;

/**
 * This {@link com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor} implementation works on a hierarchy by retrieving the previous position of the location on this hierarchy.
 * <br/><br/>The properties taken by this post-processor are :
 * <ul>
 * <li>The name of the time hierarchy
 * <li>The targeted measure
 * </ul>
 *
 *
 *
 * @see ATimeLinePostProcessor
 */
public class PreviousValuePostProcessor extends ATimeLinePostProcessor<Object> implements IDistributedPostProcessor {

    /**
     * Key of this plugin
     */
    public static final String PLUGIN_KEY = "PreviousValue";

    public PreviousValuePostProcessor(final String name, final IPostProcessorCreationContext context) {
        super(name, context);
    }

    @Override
    public void init(final Properties properties) throws IxdaRoException {
        // This is only a default: a caller-supplied outputType is kept.
        if (properties.getProperty("outputType") == null) {
            properties.setProperty("outputType", "Object");
        }
        super.init(properties);
        // Assigned after super.init, so this position type is the one in effect once init returns.
        this.positionType = ITimeLinePostProcessor.PositionTypes.PREVIOUS_STREAM;
    }

    @Override
    public String getType() {
        return PLUGIN_KEY;
    }

    @Override
    protected Object getInitialPosition() {
        return null;
    }

    @Override
    protected Object aggregateNextEntry(
            final Object currentPosition,
            final Object nextEntry) {
        // Ignores the current position, so a null entry also resets the position to null.
        return nextEntry;
    }



    @Override
    public Object[] computeRequiredLocations(ILocation location, Collection<Object[]> rangeLocationArrays, Collection<ILocation> locations) {
        // For a location at depth 2 on the time hierarchy, the template copies its two time
        // values, and the requested range is a two-element array of nulls. Either collector may be
        // null and is then skipped.
        final int lvlDepth = location.getLevelDepth(timeHierarchyIdx);
        final Object[] timeTemplate = LocationUtil.copyPath(location, timeHierarchyIdx, lvlDepth);
        if (rangeLocationArrays != null) {
            rangeLocationArrays.add(new Object[lvlDepth]);
        }
        if (locations != null) {
            locations.add(LocationUtil.createModifiedLocation(location, timeHierarchyIdx, new Object[lvlDepth]));
        }
        return timeTemplate;
    }

    @Override
    public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
        return false;
    }
}
