/*
 * Keeps the largest long value seen per aggregate position, reading the current aggregate back
 * through the writer cast to IPositionalReader.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * Same as {@link TimestampBinding} but when the source is a long
 */
public class TimestampBindingLong extends AAggregationBinding {

    protected IPositionalReader input;
    protected IArrayWriter output;
    protected IPositionalReader outputReader;

    public TimestampBindingLong(IPositionalReader from, IArrayWriter to) {
        this.input = from;
        this.output = to;
        this.outputReader = (IPositionalReader) to;
    }

    @Override
    public void aggregate(int fromPosition, int toPosition) {
        // For example, a stored 100 and an input 250 write 250, while an input 80 rewrites 100.
        output.writeLong(toPosition, Math.max(outputReader.readLong(toPosition), input.readLong(fromPosition)));
    }

    /**
     * Folds source positions from[0] to from[length - 1] into the single target, one max step
     * each; length must not exceed from.length.
     */
    public void aggregate(int[] from, int to, int length) {
        for (int i = 0; i < length; i++) {
            aggregate(from[i], to);
        }
    }

    @Override
    public void disaggregate(int fromPosition, int toPosition) {
        // Same max as aggregate, so a removed source cannot lower the stored value.
        output.writeLong(toPosition, Math.max(outputReader.readLong(toPosition), input.readLong(fromPosition)));
    }

    @Override
    public void copy(int fromPosition, int toPosition) {
        // Overwrites without comparing, which sets the starting value that later max steps build
        // on.
        output.writeLong(toPosition, input.readLong(fromPosition));
    }



}
