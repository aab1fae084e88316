package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Properties;

/**
 * This {@link com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor} implementation sums the values of the underlying measure along the stream to compute a position.
 *
 * <p>Null entries leave the current position unchanged.
 *
 * @see AStream2PositionPostProcessor
 */
public class Stream2PositionPostProcessor extends AStream2PositionPostProcessor<Double> {

    /**
     * Key of this plugin
     */
    public static final String PLUGIN_KEY = "Stream2Position";

    public Stream2PositionPostProcessor(final String name, final IPostProcessorCreationContext context) {
        super(name, context);
    }

    @Override
    public void init(final Properties properties) throws IxdaRoException {
        // The output is always double, overriding any configured type, because positions are
        // running sums.
        properties.setProperty("outputType", "double");
        super.init(properties);
    }

    @Override
    protected Double getInitialPosition() {
        // The position starts as null instead of 0.0, so a stream made only of null entries yields
        // null rather than zero.
        return null;
    }

    @Override
    protected Double aggregateNextEntry(final Double currentPosition, final Object nextEntry) {
        if (nextEntry == null) {
            return currentPosition;
        }
        // Non-null entries must be Numbers; any other type fails here with a ClassCastException.
        final double nextEntryAsDouble = ((Number) nextEntry).doubleValue();
        // For example, with a current position of null followed by entries 3 and 4, the position
        // becomes 3.0 and then 7.0.
        return nextEntryAsDouble + (currentPosition == null ? 0.0d : currentPosition.doubleValue());
    }

    @Override
    public String getType() {
        return PLUGIN_KEY;
    }
}
