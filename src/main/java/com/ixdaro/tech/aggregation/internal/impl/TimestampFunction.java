/*
 * Provides the aggregation function keyed "TIMESTAMP", which picks a storage type from the source
 * type and builds either a long-based or an object-based aggregation. getAggregatedType validates
 * the source and maps it to TYPE_LONG or TYPE_OBJECT. createAggregation calls it first, so an
 * unsupported type throws before anything is built. A LONG result selects TimestampAggregationLong
 * with TimestampBindingLong; otherwise TimestampAggregation with TimestampBinding is used. Each
 * aggregation binds sources and existing aggregates with the same binding, so both merge by the
 * same max rule.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;

public class TimestampFunction extends AAggregationFunction {

    private static final long serialVersionUID = 60000L;
    /**
     * Passed to the superclass and returned by key(), so both report the same identifier.
     */
    public static final String PLUGIN_KEY = "TIMESTAMP";

    public TimestampFunction() {
        super(PLUGIN_KEY);
    }

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    public int getAggregatedType(int sourceType) {
        if (Types.isDictionarized(sourceType)) {
            throw unsupportedSourceType(sourceType);
        }

        // A primitive type that is also nullable is rejected, so the long path only gets plain
        // primitive sources.
        if (Types.isPrimitive(sourceType) && Types.isNullable(sourceType)) {
            throw unsupportedSourceType(sourceType);
        }

        switch (ContentType.fromType(sourceType)) {
        // INTEGER sources are widened to long storage, and TimestampBindingLong reads them with
        // readLong.
        case INTEGER:
        case LONG:
            return Types.TYPE_LONG;
        // Objects are kept as objects and compared through ITimestamp, so the values
        // must actually be ITimestamp instances.
        case OBJECT: // Used for ITimestamp
            return Types.TYPE_OBJECT;
        // Strings are rejected here too, since they can never be ITimestamp instances.
        default:
            throw unsupportedSourceType(sourceType);
        }
    }

    @Override
    public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
        int aggregatedType = getAggregatedType(sourceType);
        // Only a LONG aggregated type takes the long path; OBJECT falls through to the
        // object-based aggregation.
        if (ContentType.fromType(aggregatedType) == ContentType.LONG) {
            return new TimestampAggregationLong(sourceIdentifier, this, sourceType);
        }
        return new TimestampAggregation(sourceIdentifier, this, sourceType);
    }

    protected static class TimestampAggregation extends AAggregation<TimestampFunction> {

        public TimestampAggregation(String id, TimestampFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_OBJECT);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            // Raw source rows and already aggregated values are merged the same way, since both
            // bind methods return a TimestampBinding.
            return new TimestampBinding(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            return new TimestampBinding(source, destination);
        }

    }

    /**
     * Same as {@link TimestampAggregation} but when the source is a long.
     */
    protected static class TimestampAggregationLong extends AAggregation<TimestampFunction> {

        public TimestampAggregationLong(String id, TimestampFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_LONG);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            // As in the object variant, source and aggregate merges share one binding type, here
            // TimestampBindingLong.
            return new TimestampBindingLong(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            return new TimestampBindingLong(source, destination);
        }

    }

}
