/*
 * Keeps, at each aggregate position, the latest ITimestamp object seen from the input, replacing
 * the stored value only when an incoming timestamp compares greater. The output writer is also
 * read back, so it must implement IPositionalReader or the constructor cast fails.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.api.time.ITimestamp;

public class TimestampBinding extends AAggregationBinding {

    protected IPositionalReader input;
    protected IArrayWriter output;
    protected IPositionalReader outputReader;

    public TimestampBinding(IPositionalReader from, IArrayWriter to) {
        this.input = from;
        this.output = to;
        this.outputReader = (IPositionalReader) to;
    }

    @Override
    public void copy(int fromPosition, int toPosition) {
        ITimestamp tsfrom = (ITimestamp) input.read(fromPosition);

        // A null input leaves the destination untouched instead of writing null over it.
        if (tsfrom != null) {
            output.write(toPosition, input.read(fromPosition));
        }
    }

    @Override
    public void aggregate(int fromPosition, int toPosition) {
        ITimestamp tsto = (ITimestamp) outputReader.read(toPosition);
        ITimestamp tsfrom = (ITimestamp) input.read(fromPosition);
        if (tsfrom == null) {
            // nothing to aggregate
            return;
        }
        // Only a strictly later timestamp replaces the stored one; an equal one keeps the current
        // value.
        if (tsfrom.compareTo(tsto) > 0) {
            output.write(toPosition, tsfrom);
        }
    }

    @Override
    public void disaggregate(int fromPosition, int toPosition) {
        // Disaggregation runs the same max step, so taking a source out never lowers the kept
        // timestamp.
        aggregate(fromPosition, toPosition);
    }

}
