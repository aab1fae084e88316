package com.ixdaro.tech.aggregation.internal.multi;

import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

/**
 * A helper class to implement read/write data that are stored into arrays and that must be cloned
 * when needed.
 */
public abstract class AMultiSourceAggregationBindingCloneable<K> extends AAggregationBinding {

    /**
     * Position flag rule: true means the stored aggregate is owned by this binding and may be
     * mutated; false means it may be shared.
     */
    private final IPositionalReader[] sources;
    private final IArrayWriter output;
    private final IPositionalReader outputReader;

    protected AMultiSourceAggregationBindingCloneable(final IPositionalReader[] sources,
            final IArrayWriter output) {
        this.sources = sources;
        this.output = output;
        this.outputReader = (IPositionalReader) output;
    }

    /**
     * Creates a new array of the same type of given one and copies values in.
     * The null value must be returned as null.
     * If new vector must be created, its size must be equal to the current one
     * @param aggregate the aggregate to clone
     * 
     * @return the clone
     */
    protected abstract K cloneAggregate(final K aggregate);


    /*
     * Helpers
     */

    final boolean isWritable(final int toPosition) {
        return outputReader.readBoolean(toPosition);
    }

    /**
     * Writes a read-only aggregate.
     * @param toPosition
     * @param value
     */
    protected final void writeReadOnlyAggregate(final int toPosition, K value) {
        this.output.write(toPosition, value);
        K writtenValue = readOutput(toPosition);
        // The writer may store a copy instead of the given instance; only then is the stored value
        // owned, so the flag records whether it differs.
        boolean hasBeenCloned = (value != writtenValue);
        this.output.writeBoolean(toPosition, hasBeenCloned);
    }

    protected final void writeWritableAggregate(final int toPosition, K value) {
        this.output.write(toPosition, value);
        this.output.writeBoolean(toPosition, true);
    }

    protected final void removeAggregate(final int toPosition) {
        // Clearing the flag too keeps a later write from mutating a value that is no longer owned.
        this.output.write(toPosition, null);
        this.output.writeBoolean(toPosition, false);
    }

    protected K readReadOnlyAggregate(final int toPosition) {
        return readOutput(toPosition);
    }

    protected final K readWritableAggregate(final int position) {
        if (this.outputReader.readBoolean(position)) {
            // the vector is already writable
            return readOutput(position);
        } else {
            // the vector is a read only one thus we have to clone it to be able
            // to change its value
            // here we must read the array because if not, we won't have the clone
            // but the old value
            K clone = cloneAggregate(readOutput(position));
            // The clone is written back and flagged so later calls reuse it instead of cloning
            // again.
            this.output.write(position, clone);
            this.output.writeBoolean(position, true);
            // Checks that the writer kept the clone itself, otherwise edits to the returned object
            // would be lost.
            assert clone == readOutput(position);
            return clone;
        }
    }

    protected final IPositionalReader getSource(final int sourceIndex) {
        return this.sources[sourceIndex];
    }

    protected final int getSourceCount() {
        return this.sources.length;
    }

    final K readOutput(final int position) {
        return (K) this.outputReader.read(position);
    }

}
